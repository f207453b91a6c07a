/*
 * Reads the whole input at construction, encodes it as MIME base64 and then serves the text from
 * memory.
 */
package NorriTor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The input in base64, in lines of 76 characters, each ended by CRLF.
 */
class Base64EncodingStream extends ByteArrayInputStream {

    Base64EncodingStream(InputStream in) {
        super(encode(in));
    }

    private static byte[] encode(InputStream in) {
        try {
            // The MIME encoder puts CRLF between lines but not after the last one, so a final CRLF
            // is appended; an empty input gives just CRLF.
            return (ArrayUtil.toText(ArrayUtil.base64Encode(in.readAllBytes(), true)) + "\r\n").getBytes();
        } catch (IOException e) {
            throw new PgpException(e);
        }
    }
}
