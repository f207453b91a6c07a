/*
 * Zip archive entry with a setCurrentTime shortcut that stamps the entry with the current system
 * time.
 */
package NorriTor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * An entry header as ZipOutput writes it, with external attributes and extra fields.
 */
class OutEntry extends ZipArchiveEntry {

	OutEntry(String name) {
		super(name);
	}

	void setCurrentTime() {
		setTime(System.currentTimeMillis());
	}
}
