/*
 * Output stream that writes to the given stream, or opens the named file when no stream is given;
 * a file that cannot be opened raises PgpException 304.
 */
package NorriTor;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a processed message goes: the given stream, or the named file when there is none.
 */
class OutputWriter extends FilterOutputStream {

	OutputWriter(String name, String headers, boolean wrap, String charset, OutputStream out,
			ProviderContext context) {
		super(out != null ? out : open(name));
	}

	private static OutputStream open(String name) {
		try {
			return new FileOutputStream(name);
		} catch (FileNotFoundException e) {
			throw new PgpException(304, "Error writing data (" + PgpException.describe(e, true) + ").");
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Passes the whole block to the underlying stream at once instead of using
		// FilterOutputStream's byte-by-byte default.
		out.write(b, off, len);
	}
}
