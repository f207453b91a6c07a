/*
 * Adapts the Commons Compress zip stream to the putNextEntry and closeEntry pair the writers call,
 * accepting only OutEntry entries.
 */
package NorriTor;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * The zip stream the writers put their entries on.
 */
class ZipOutput extends ZipArchiveOutputStream {

	ZipOutput(OutputStream out) {
		super(out);
	}

	void putNextEntry(OutEntry entry) throws IOException {
		putArchiveEntry(entry);
	}

	void closeEntry() throws IOException {
		closeArchiveEntry();
	}
}
