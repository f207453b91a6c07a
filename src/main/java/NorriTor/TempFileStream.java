/*
 * Copies an input stream into a temporary file, then serves reads from that file, so the whole
 * input has been consumed before the constructor returns. Before copying, it hands the headers to
 * the logger as ISO-8859-1 bytes, but only when a logger is given and enabled. If the copy fails,
 * a PgpException with code 304 is thrown.
 */
package NorriTor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The input, spooled to a temporary file and read back from it. The headers of the layer go to
 * the logger under the file's suffix.
 */
class TempFileStream extends FilterInputStream {

    TempFileStream(InputStream in, DebugLogger logger, String suffix, String headers) {
        super(spool(in, logger, suffix, headers));
    }

    private static InputStream spool(InputStream in, DebugLogger logger, String suffix, String headers) {
        if (logger != null && logger.isEnabled()) {
            byte[] b = headers.getBytes(StandardCharsets.ISO_8859_1);
            logger.log(suffix, b, 0, b.length);
        }
        try {
            File file = File.createTempFile("smime", suffix);
            // The file is removed when the JVM exits, not when this stream is closed.
            file.deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file, and the copy would otherwise fail.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new PgpException(304, "Error writing data (" + PgpException.describe(e, true) + ").");
        }
    }
}
