/*
 * Builds a jar archive on top of the generic zip writer by making sure a META-INF/ directory entry
 * and a META-INF/MANIFEST.MF entry exist before the base finish() writes anything. finish()
 * inserts any missing entry at the front, fills the manifest from manifestText and raises two
 * pending flags. The overridden writeEntry and writeEntryData then intercept those entries while
 * the base class writes. The manifest text lives in one field that setManifest, loadManifest,
 * finish and clear all read or change.
 */
package NorriTor;

import java.io.IOException;
import java.util.zip.ZipEntry;

/**
 * A ZipOutputBase derived class that builds Jar files,
 * always including the file META-INF/MANIFEST.MF
 * as a Deflated entry for finish().
 */
public class JarManifestWriter extends ZipOutputBase
{

    //
    // Member variables.
    //

    private String manifestText = ""; //the default (empty) manifest

    // Set in finish() while the default entries still have to be written.

    private boolean pendingDirEntry;
    /**
     * True only when the manifest entry ends up with empty data; writeEntry then writes the
     * built-in default manifest in its place.
     */
    private boolean pendingManifestEntry;


    /**
     * Private byte[] (with default contents) containing just the
     * header. When writing, it is copied to the META-INF/ entry.
     */
    private byte[] jarMarker;

    /**
     * Fills the fixed extra-field bytes that writeEntry attaches to the META-INF/ directory entry.
     */
    private void initHeader()
    {
        //META-INF.DIR
        jarMarker = new byte[4];
        jarMarker[0] = -2;
        jarMarker[1] = -54;
        jarMarker[2] = 0;
        jarMarker[3] = 0;

    }

    public JarManifestWriter(Object zos, Object params)
    {
        super(zos, params);
        initHeader();
        this.setEncoding("UTF-8");
        // When the target can also be read as a source, it is kept in the base class's source
        // field as well.
        if(zos instanceof ZipSource)
        {
            source = (ZipSource) zos;
        }

    }

    /**
     * Used when the manifest entry has no data: a version line followed by the blank line that
     * ends the main section.
     */
    private byte[] defaultManifest()
    {
        return ArrayUtil.toBytes("Manifest-Version: 1.0\n" + "\n");
    }

    /**
     * @return manifestText (Default is "")
     */
    public String getManifest()
    {
        return manifestText;
    }


    /**
     * Sets the default MANIFEST.MF entry contents.
     *
     * @param mfText
     * @throws ZipException
     */
    public void setManifest(String mfText)
                     throws ZipException
    {
        // Changing the manifest while state is 2 is refused with error 125.
        if(state == 2)
        {
            raiseError(125, "Component is busy.");
        }
        manifestText = prepareText(mfText);
    }

    @Override
    protected void initEntries()
    {
        // Seeds the entry list with a single blank ZipEntryInfo.
        entries.add(new ZipEntryInfo());
    }

    @Override
    public void finish()
                throws ZipException
    {
        // The busy check comes before any entry is inserted, so a refused call leaves the entry
        // list unchanged.
        if(isBusy() == true)
        {
            raiseError(125, "Component is busy.");
        }

        // Find manifest dir and/or manifest entries
        int dirIdx = -1;
        int mfIdx = -1;
        int entrycount = entries.size();
        // Names are compared upper-cased, with or without a leading slash; the loop stops once
        // both kinds are found, and otherwise a later match replaces an earlier one.
        for(int idx = 0; idx < entrycount; idx++)
        {
            if((dirIdx != -1) && (mfIdx != -1))
            {
                break;
            }
            String s = ((ZipEntryInfo) entries.elementAt(idx)).getName();
            if(s.toUpperCase().equals("META-INF/"))
            {
                dirIdx = idx;
            }
            else if(s.toUpperCase().equals("/META-INF/"))
            {
                dirIdx = idx;
            }
            else if(s.toUpperCase().equals("META-INF/MANIFEST.MF") == true)
            {
                mfIdx = idx;
            }
            else if(s.toUpperCase().equals("/META-INF/MANIFEST.MF") == true)
            {
                mfIdx = idx;
            }
        }

        // If not found, insert one.
        if(mfIdx == -1)
        {
            // A missing manifest is inserted at the front, carrying the current manifestText as
            // its data.
            entries.add(0, new ZipEntryInfo());
            mfIdx = 0;

            ((ZipEntryInfo) entries.elementAt(0)).setName("META-INF/MANIFEST.MF");
            ((ZipEntryInfo) entries.elementAt(0)).setData(manifestText);
            ((ZipEntryInfo) entries.elementAt(0)).setAttributes(32); // normal file
            ((ZipEntryInfo) entries.elementAt(0)).setComment("");
        }

        // If not found, insert one.
        if(dirIdx == -1)
        {
            entries.add(0, new ZipEntryInfo());
            dirIdx = 0;

            ((ZipEntryInfo) entries.elementAt(dirIdx)).setName("META-INF/");
            ((ZipEntryInfo) entries.elementAt(dirIdx)).setData("");
            ((ZipEntryInfo) entries.elementAt(dirIdx)).setAttributes(16); // directory
            ((ZipEntryInfo) entries.elementAt(dirIdx)).setComment("");
            // The directory goes in front of the manifest, so the manifest index moves up by one;
            // with both missing the order becomes META-INF/ then META-INF/MANIFEST.MF.
            mfIdx++;
        }

        // Set manifest text (also the data)
        if(manifestText.equals("") == false)
        {
            ((ZipEntryInfo) entries.elementAt(mfIdx)).setData(manifestText);
        }

        pendingDirEntry = true;
        // Example: with manifestText empty and an inserted manifest entry, the data is empty, so
        // the flag is set and writeEntry writes the default manifest bytes.
        pendingManifestEntry = (((ZipEntryInfo) entries.elementAt(mfIdx)).getData()).equals("");
        super.finish();
    }


    @Override
    public void loadManifest()
                      throws ZipException
    {
        // The base load fills entries first; manifestText is then reset so an archive without a
        // manifest leaves it empty rather than keeping the previous text.
        super.loadManifest();
        manifestText = "";
        int entrycount = entries.size();
        for(int idx = 0; idx < entrycount; idx++)
        {
            String s = ((ZipEntryInfo) entries.elementAt(idx)).getName().toUpperCase();
            if((s.equals("META-INF/MANIFEST.MF") == true) || (s.equals("/META-INF/MANIFEST.MF") == true))
            {
                // capture manifest contents
                manifestText = ((ZipEntryInfo) entries.elementAt(idx)).getData();
                // Only the first matching entry is taken.
                break;
            }
        }
    }


    @Override
    protected void writeEntry(int i,
                              ZipOutput os)
                       throws IOException,
                              ZipException
    {
        boolean[] Cancel = new boolean[1];

        String s = ((ZipEntryInfo) entries.elementAt(i)).getName().toUpperCase();
        // Only the exact name META-INF/ is matched, and only once per finish() since the flag is
        // then cleared; a /META-INF/ entry goes to the base writer.
        if((pendingDirEntry) && (s.equals("META-INF/") == true))
        {
            beginEntry(i,
              Cancel);
            pendingDirEntry = false;
            OutEntry Entry = new OutEntry("META-INF/");
            // The directory entry carries the jarMarker bytes as its extra field, external
            // attribute 16 and no data.
            Entry.setExtra(jarMarker);
            Entry.setMethod(ZipEntry.DEFLATED);
            Entry.setCurrentTime();
            Entry.setExternalAttributes(16);
            os.putNextEntry(Entry);
            os.closeEntry();
            endEntry(i);
            return;
        }
        // Reached only when the manifest entry has no data of its own, and only for the name
        // without a leading slash; the defaultManifest bytes are compressed into it.
        if((pendingManifestEntry) && (s.equals("META-INF/MANIFEST.MF") == true))
        {
            beginEntry(i,
              Cancel);
            pendingManifestEntry = false;
            OutEntry Entry = new OutEntry("META-INF/MANIFEST.MF");
            Entry.setMethod(ZipEntry.DEFLATED);
            Entry.setCurrentTime();
            os.putNextEntry(Entry);
            byte[] data = defaultManifest();
            os.write(data,
                     0,
                     data.length);
            os.closeEntry();
            endEntry(i);
            return;
        }
        else
        {
            super.writeEntry(i,
                             os);
            return;
        }
    }

    @Override
    protected void writeEntryData(int index)
                           throws ZipException
    {
        // The manifest entry is written from manifestText when one is set
        String s = ((ZipEntryInfo) entries.elementAt(index)).getName().toUpperCase();
        if((s.equals("META-INF/MANIFEST.MF") == true) || (s.equals("/META-INF/MANIFEST.MF") == true))
        {
            // A non-empty manifestText replaces whatever data the entry holds, unless passThrough
            // is on; size and count come from sourceTable at the same index.
            if((manifestText.equals("") == false) && (passThrough == false))
            {
                try
                {
                    writeStoredData(manifestText,
                                           manifestText,
                                           sourceTable.sizeAt(index),
                                           (sourceTable.itemAt(index)).getCount(),
                                           index);
                }
                catch(IOException ex)
                {
                    // A write failure goes to handleIOException instead of propagating as an
                    // IOException.
                    handleIOException(ex);
                }
                return;
            }
        }
        super.writeEntryData(index);
    }


    @Override
    public void clear()
               throws ZipException
    {
        super.clear();
        // setManifest performs its busy check here too, so clear can raise error 125; the encoding
        // returns to UTF-8 as in the constructor.
        setManifest("");
        setEncoding("UTF-8");
    }

}
