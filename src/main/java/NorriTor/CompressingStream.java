/*
 * Compresses everything in the constructor. The headers and all of the input are read into memory,
 * wrapped as zlib CMS CompressedData and DER-encoded, and the result is then read back as an
 * in-memory stream.
 */
package NorriTor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.ZlibCompressor;

/**
 * A CMS CompressedData (DER, zlib) of the headers and the input.
 */
class CompressingStream extends ByteArrayInputStream {

    CompressingStream(InputStream in, String headers) {
        super(compress(in, headers));
    }

    private static byte[] compress(InputStream in, String headers) {
        try {
            return new CMSCompressedDataGenerator().generate(
                    new CMSProcessableByteArray(DigestingStream.readAll(in, headers)), new ZlibCompressor()).getEncoded();
        } catch (Exception e) {
            // Every failure, including one while reading the input, surfaces as PgpException code
            // 220.
            throw new PgpException(220, "Unknown crypto error: " + PgpException.describe(e));
        }
    }
}
