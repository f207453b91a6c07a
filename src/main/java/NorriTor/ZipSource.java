/*
 * Names an archive file by path; the path is not checked until loadManifest opens it.
 */
package NorriTor;

import java.io.File;

/**
 * An existing archive on disk, read by loadManifest.
 */
public class ZipSource {
	final File file;

	public ZipSource(String path) {
		file = new File(path);
	}
}
