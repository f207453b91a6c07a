/*
 * Appends raw byte ranges to debug files named by the prefix joined to a label, opening the file
 * in append mode and closing it on each call.
 */
package NorriTor;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends what it is given to one file per label ("prefix" + label); off when there is no prefix.
 */
class DebugLogger {
	private final String prefix;

	DebugLogger(String prefix) {
		this.prefix = prefix;
	}

	boolean isEnabled() {
		return prefix != null && !prefix.isEmpty();
	}

	void log(String label, byte[] data, int offset, int length) {
		// No separator is added: prefix "/tmp/gp_" and label "in" write to "/tmp/gp_in".
		try (FileOutputStream out = new FileOutputStream(prefix + label, true)) {
			out.write(data, offset, length);
		} catch (IOException e) {
			throw new PgpException(304, "Error writing data (" + PgpException.describe(e, true) + ").");
		}
	}
}
