/*
 * Builds a whole multipart/signed body in memory when constructed and serves it as a byte stream.
 * The input is read fully and signed with SignedDataStream. It is laid out as the content part
 * followed by a base64 smime.p7s part, each opened by a boundary line, and the body ends with the
 * boundary plus "--".
 */
package NorriTor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The body of a multipart/signed entity: the input as the first part, and its CMS signature in
 * base64 as the second; the signature holds the input too unless it is detached.
 */
class MultipartSignedStream extends ByteArrayInputStream {

    MultipartSignedStream(DigestingStream in, String boundary, boolean detached, boolean embedCerts,
                          boolean embedChain, boolean embedCrls, int digest, Certificate certificate,
                          Certificate keyHolder) {
        super(build(in, boundary, detached, embedCerts, embedChain, digest, certificate, keyHolder));
    }

    private static byte[] build(DigestingStream in, String boundary, boolean detached, boolean embedCerts,
                                boolean embedChain, int digest, Certificate certificate, Certificate keyHolder) {
        try {
            byte[] content = in.readAllBytes();
            // ISO-8859-1 maps each byte to one char and back, so the signed bytes appear in the
            // body unchanged.
            String entity = new String(content, StandardCharsets.ISO_8859_1);
            byte[] cms = SignedDataStream.sign(new ByteArrayInputStream(content), !detached, embedCerts, embedChain,
                    digest, certificate, keyHolder);
            String body = "--" + boundary + "\r\n" + entity + "\r\n--" + boundary + "\r\n"
                    + "Content-Type: application/pkcs7-signature; name=\"smime.p7s\"\r\n"
                    + "Content-Transfer-Encoding: base64\r\n"
                    + "Content-Disposition: attachment; filename=\"smime.p7s\"\r\n\r\n"
                    + ArrayUtil.toText(ArrayUtil.base64Encode(cms, true)) + "\r\n--" + boundary + "--\r\n";
            return body.getBytes(StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            // Read failures are rethrown as the unchecked PgpException.
            throw new PgpException(e);
        }
    }
}
