/*
 * Reads the headers string, encoded as ISO-8859-1, and then the wrapped input, as one stream.
 */
package NorriTor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The innermost layer of an S/MIME message: the content's headers, then the content. The signing
 * layer over it hashes what it reads with the digest named by the same number.
 */
class DigestingStream extends SequenceInputStream {

    DigestingStream(InputStream in, String headers, int digest) {
        super(new ByteArrayInputStream(headers.getBytes(StandardCharsets.ISO_8859_1)), in);
    }

    /** All of the headers and then the input. */
    static byte[] readAll(InputStream in, String headers) throws java.io.IOException {
        // Reads to the end of the input, so the whole message is held in memory; for headers "A:
        // b\r\n\r\n" the array starts with those bytes and then the body follows.
        return new DigestingStream(in, headers, 0).readAllBytes();
    }
}
