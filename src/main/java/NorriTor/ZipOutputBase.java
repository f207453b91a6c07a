/*
 * Collects ZipEntryInfo records in entries and, on finish, streams them through one ZipOutput,
 * deflating each one. finish sets the out field that writeEntryData writes to, so writeEntry and
 * writeEntryData only work while finish runs. loadManifest fills entries from an existing archive
 * and keeps each entry's raw bytes, and these take precedence over its text data. I/O failures
 * surface as ZipException with code -1.
 */
package NorriTor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Writes a zip archive of text entries to an OutputStream, a File, a path or a ZipSource, and
 * loads the entries of an existing archive, which are written back byte for byte.
 */
public class ZipOutputBase
{
    /**
     * Raw Vector of ZipEntryInfo; writeEntry and EntryTable cast every element, so any other
     * object here fails with ClassCastException.
     */
    protected Vector entries = new Vector();
    protected ZipSource source;
    protected int state = 0; // 2 while finish() runs
    protected boolean passThrough = false;
    protected final EntryTable sourceTable = new EntryTable();

    private final Object target;
    /**
     * Charset name used both to decode loaded entries and to encode text data, so changing it
     * between loadManifest and finish changes the decoded text but not the loaded bytes.
     */
    private String encoding = "UTF-8";
    private ZipOutput out;

    public ZipOutputBase(Object target, Object params)
    {
        this.target = target;
        // initEntries is an overridable hook called from the constructor, so a subclass override
        // runs before that subclass's own field initializers.
        initEntries();
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    protected void initEntries()
    {
    }

    protected boolean isBusy()
    {
        return state == 2;
    }

    protected void raiseError(int code, String message)
                      throws ZipException
    {
        throw new ZipException(code, message);
    }

    protected void handleIOException(IOException ex)
                             throws ZipException
    {
        raiseError(-1, ComponentException.messageOf(ex));
    }

    protected String prepareText(String text)
    {
        return text == null ? "" : text;
    }

    /**
     * Writes every entry to the target, deflated.
     */
    public void finish()
                throws ZipException
    {
        state = 2;
        try
        {
            // A caller's OutputStream is used as it is; any other target is resolved to a file,
            // which is created or truncated.
            OutputStream os = target instanceof OutputStream ? (OutputStream) target : new FileOutputStream(targetFile());
            try
            {
                out = new ZipOutput(os);
                for(int i = 0; i < entries.size(); i++)
                {
                    writeEntry(i, out);
                }
                // Writes the archive's central directory but leaves the underlying stream open;
                // whether it is closed is decided below.
                out.finish();
                os.flush();
            }
            finally
            {
                // Only a stream opened here is closed; a caller's stream is flushed and left open.
                if(os != target)
                {
                    os.close();
                }
            }
        }
        catch(IOException ex)
        {
            // Becomes ZipException code -1; the finally still clears out and resets state, so the
            // object can finish again after a failure.
            handleIOException(ex);
        }
        finally
        {
            out = null;
            state = 0;
        }
    }

    /**
     * Writes entry i; entries with an empty name are left out.
     */
    protected void writeEntry(int i, ZipOutput os)
                       throws IOException,
                              ZipException
    {
        ZipEntryInfo info = (ZipEntryInfo) entries.elementAt(i);
        // An empty-name entry gets no header at all, so it is absent from the archive rather than
        // written empty.
        if(info.getName().length() == 0)
        {
            return;
        }
        beginEntry(i, new boolean[1]);
        OutEntry entry = new OutEntry(info.getName());
        entry.setMethod(ZipEntry.DEFLATED);
        entry.setCurrentTime();
        entry.setExternalAttributes(info.getAttributes());
        entry.setComment(info.getComment());
        os.putNextEntry(entry);
        writeEntryData(i);
        os.closeEntry();
        endEntry(i);
    }

    protected void writeEntryData(int index)
                           throws ZipException
    {
        String data = ((ZipEntryInfo) entries.elementAt(index)).getData();
        // Loaded bytes win over data: after loadManifest, setData on that entry changes nothing in
        // the output until bytes is set to null.
        byte[] loaded = ((ZipEntryInfo) entries.elementAt(index)).bytes;
        try
        {
            if(loaded != null)
            {
                out.write(loaded, 0, loaded.length);
                return;
            }
            // Text entries go through writeStoredData, an overridable step that also receives the
            // entry's byte size in the current encoding and its char count.
            writeStoredData(data, data, sourceTable.sizeAt(index), sourceTable.itemAt(index).getCount(), index);
        }
        catch(IOException ex)
        {
            handleIOException(ex);
        }
    }

    /**
     * Writes data, in the encoding, to the current entry. orig is the entry's own data, of size
     * bytes and count characters.
     */
    protected void writeStoredData(String data, String orig, long size, int count, int index)
                            throws IOException
    {
        // An unknown charset name throws UnsupportedEncodingException, an IOException, which
        // writeEntryData turns into ZipException -1.
        byte[] bytes = data.getBytes(encoding);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Called before entry i is written; cancel[0] is false.
     */
    protected void beginEntry(int i, boolean[] cancel)
    {
        cancel[0] = false;
    }

    /**
     * Called after entry i is written.
     */
    protected void endEntry(int i)
    {
    }

    /**
     * Replaces the entries with those of the archive: the source, or else the target file.
     */
    public void loadManifest()
                      throws ZipException
    {
        // A source set on the object wins; otherwise the archive named by the target is read back.
        File file = source != null ? source.file : targetFile();
        // If the file cannot be opened, the exception comes before clear, so the old entries stay.
        try(ZipInputStream zis = new ZipInputStream(new FileInputStream(file)))
        {
            entries.clear();
            ZipEntry ze;
            while((ze = zis.getNextEntry()) != null)
            {
                ZipEntryInfo info = new ZipEntryInfo();
                info.setName(ze.getName());
                // Reading to the end of the current entry gives its uncompressed bytes;
                // getNextEntry then moves on to the next entry.
                info.bytes = zis.readAllBytes();
                // Malformed bytes become replacement characters in the String, but the bytes field
                // still holds the original data that is written back.
                info.setData(new String(info.bytes, encoding));
                entries.add(info);
            }
        }
        catch(IOException ex)
        {
            handleIOException(ex);
        }
    }

    public void clear()
               throws ZipException
    {
        entries.clear();
        // Runs the hook again so a subclass can put back its default entries.
        initEntries();
    }

    private File targetFile()
    {
        if(target instanceof ZipSource)
        {
            return ((ZipSource) target).file;
        }
        // Any other object is taken as a path through its string form.
        return target instanceof File ? (File) target : new File(String.valueOf(target));
    }

    /**
     * The entries' data sizes, by index.
     */
    class EntryTable
    {
        long sizeAt(int index)
        {
            // Bytes in the current encoding, unlike getCount: under UTF-8, "é" gives 2 here.
            return itemAt(index).getData().getBytes(Charset.forName(encoding)).length;
        }

        ZipEntryInfo itemAt(int index)
        {
            return (ZipEntryInfo) entries.elementAt(index);
        }
    }
}
