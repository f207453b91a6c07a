/*
 * Collects a hash choice, a certificate and the input through setters. sign() then runs a JCA
 * Signature once and keeps the result for getSignature. setCertificate and setInput must be called
 * before sign, and the hash defaults to SHA1.
 */
package NorriTor;

import java.security.GeneralSecurityException;
import java.security.Signature;

/**
 * Signs its input with the private key of a certificate: RSA PKCS#1 v1.5 over a hash numbered as in
 * HmacGenerator (0 SHA-1, 2 SHA-256).
 */
class RsaSigner {
    private String hash = "SHA1";
    private Certificate certificate;
    private byte[] input;
    private byte[] signature;

    RsaSigner(CryptoHandle handle, Object owner) {
    }

    /** The JCA signature algorithm for a hash name. */
    protected String signatureName(String hash) {
        // A hash name of SHA256 gives "SHA256withRSA"; a subclass can override this to pick
        // another scheme.
        return hash + "withRSA";
    }

    void setHashAlgorithm(int id) {
        hash = HmacGenerator.algorithmName(id);
    }

    void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    void setInput(byte[] input) {
        this.input = input;
    }

    void sign() {
        try {
            Signature signer = Signature.getInstance(signatureName(hash));
            signer.initSign(certificate.key);
            signer.update(input);
            signature = signer.sign();
        } catch (GeneralSecurityException e) {
            // JCA failures, such as an unknown algorithm or a key that cannot sign, become an
            // unchecked PgpException with code 0.
            throw new PgpException(e);
        }
    }

    byte[] getSignature() {
        return signature;
    }
}
