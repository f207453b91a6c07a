/*
 * Computes a plain digest or an HMAC of its input, choosing between them by the JCA algorithm name
 * set from a number. The result is cached: setting a new algorithm, input or key clears it, and
 * getMac or getHash computes it again on the next read. Hex output is applied only when the result
 * is read, so switching it needs no new computation.
 */
package NorriTor;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Computes a hash, or an HMAC with a key, of its input. Algorithm numbers: 0 SHA-1, 1 MD5,
 * 2 SHA-256, 11 HMAC-SHA1.
 */
class HmacGenerator {
    /**
     * Until setAlgorithm is called, the algorithm is a SHA-1 digest and the input is empty.
     */
    private String algorithm = "SHA1";
    private boolean hexOutput;
    private int encoding;
    private byte[] input = new byte[0];
    private byte[] key;
    /**
     * Null means the result must be computed again before it is read.
     */
    private byte[] result;

    HmacGenerator(CryptoHandle handle, Object owner) {
    }

    /** The JCA name of an algorithm number; an unknown number is refused. */
    static String algorithmName(int id) {
        // For example, 2 gives SHA256 and 11 gives HmacSHA1; any other number fails with a
        // PgpException.
        switch (id) {
            case 0: return "SHA1";
            case 1: return "MD5";
            case 2: return "SHA256";
            case 11: return "HmacSHA1";
            default: throw new PgpException(194, "Unrecognized hash algorithm.");
        }
    }

    void setAlgorithm(int id) {
        algorithm = algorithmName(id);
        result = null;
    }

    void setHexOutput(boolean hexOutput) {
        // Does not clear the result, because the hex form is made from it only when it is read.
        this.hexOutput = hexOutput;
    }

    void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    void setInput(byte[] input) {
        this.input = input;
        result = null;
    }

    void setKey(byte[] key) {
        this.key = key;
        result = null;
    }

    void compute() {
        try {
            // Only names that start with Hmac take a key; a digest ignores any key that was set.
            if (algorithm.startsWith("Hmac")) {
                Mac mac = Mac.getInstance(algorithm);
                // HMAC pads the key with zeros, so no key is the same as one zero byte
                mac.init(new SecretKeySpec(key == null || key.length == 0 ? new byte[1] : key, algorithm));
                result = mac.doFinal(input);
            } else {
                result = MessageDigest.getInstance(algorithm).digest(input);
            }
        } catch (GeneralSecurityException e) {
            throw new PgpException(e);
        }
    }

    /** The result, computed now if it was not yet; in hex text when hexOutput is set. */
    byte[] getMac() {
        if (result == null) {
            compute();
        }
        // HexFormat.of() writes lower-case hex, two characters per byte; for example, a 20-byte
        // SHA-1 result becomes 40 ASCII bytes.
        return hexOutput ? HexFormat.of().formatHex(result).getBytes() : result;
    }

    byte[] getHash() {
        return getMac();
    }
}
