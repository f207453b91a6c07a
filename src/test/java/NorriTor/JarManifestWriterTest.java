/*
 * Writes jar files through JarManifestWriter and reads them back with both java.util.jar and
 * Apache Commons Compress, which sees entries in their physical order. A writer is built on a
 * plain path for a new jar, or on a ZipSource for an existing one. setManifest or loadManifest
 * come before finish, which writes the file. The tests check that the manifest text survives the
 * round trip exactly, that a default manifest is written, that entries already in the archive are
 * copied byte for byte, and the error for a missing file.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jar writing with a given or default manifest, read back by java.util.jar, and loading it again. */
class JarManifestWriterTest {

	@Test
	void writesJarWithManifestAndLoadsItBack(@TempDir Path dir) throws Exception {
		// The manifest ends with a blank line, and loadManifest must later return this exact
		// string, trailing newlines included.
		String text = "Manifest-Version: 1.0\nMain-Class: demo.Main\n\n";
		String path = dir.resolve("a.jar").toString();
		JarManifestWriter w = new JarManifestWriter(path, null);
		w.setManifest(text);
		w.finish();
		try (JarFile jar = new JarFile(path)) {
			assertEquals("demo.Main", jar.getManifest().getMainAttributes().getValue("Main-Class"));
		}
		try (ZipFile zip = ZipFile.builder().setFile(path).get()) {
			// getEntriesInPhysicalOrder follows the order inside the file itself, so the directory
			// entry must really be written before the manifest.
			List<ZipArchiveEntry> list = Collections.list(zip.getEntriesInPhysicalOrder());
			assertEquals(2, list.size());
			assertEquals("META-INF/", list.get(0).getName());
			// The directory entry must carry exactly this external attributes value and these four
			// bytes of local extra data.
			assertEquals(16, list.get(0).getExternalAttributes());
			assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xCA, 0, 0}, list.get(0).getLocalFileDataExtra());
			assertEquals("META-INF/MANIFEST.MF", list.get(1).getName());
		}
		// A ZipSource opens the jar just written, so the manifest is read back from the file
		// rather than from memory.
		JarManifestWriter r = new JarManifestWriter(new ZipSource(path), null);
		r.loadManifest();
		assertEquals(text, r.getManifest());
	}

	@Test
	void writesLoadedEntriesBackByteForByte(@TempDir Path dir) throws Exception {
		String path = dir.resolve("c.jar").toString();
		// Bytes with the high bit set, 0x80 and 0xFF, show that entry data is copied raw, with no
		// character conversion.
		byte[] cls = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 61, (byte) 0x80, (byte) 0xFF};
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(path))) {
			z.putNextEntry(new ZipEntry("demo/Main.class"));
			z.write(cls);
		}
		// The archive has no manifest yet, and finish rewrites the same path with the new manifest
		// and the loaded entry.
		JarManifestWriter w = new JarManifestWriter(new ZipSource(path), null);
		w.loadManifest();
		w.setManifest("Manifest-Version: 1.0\nMain-Class: demo.Main\n\n");
		w.finish();
		try (JarFile jar = new JarFile(path)) {
			assertArrayEquals(cls, jar.getInputStream(jar.getEntry("demo/Main.class")).readAllBytes());
		}
	}

	@Test
	void writesDefaultManifest(@TempDir Path dir) throws Exception {
		String path = dir.resolve("b.jar").toString();
		// With no setManifest call, finish writes the minimal manifest checked below.
		new JarManifestWriter(path, null).finish();
		try (JarFile jar = new JarFile(path)) {
			assertEquals("1.0", jar.getManifest().getMainAttributes().getValue("Manifest-Version"));
		}
		JarManifestWriter r = new JarManifestWriter(path, null);
		r.loadManifest();
		assertEquals("Manifest-Version: 1.0\n\n", r.getManifest());
		// A missing archive fails at loadManifest, and the message names the file.
		ZipException e = assertThrows(ZipException.class, () -> new JarManifestWriter(new ZipSource(dir.resolve("none.jar").toString()), null).loadManifest());
		assertTrue(e.getMessage().contains("none.jar"));
	}
}
