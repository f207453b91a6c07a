/*
 * Bundles an X509Certificate with an optional private key and chain, and reads its encoding, names
 * and serial number from the certificate; an encoding error becomes a PgpException.
 */
package NorriTor;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate with, where there is one, its private key and its chain.
 */
class Certificate {
    final X509Certificate x509;
    final PrivateKey key;
    final X509Certificate[] chain;

    /**
     * With no chain arguments, chain is an empty array, not null; key is stored as given, null
     * included.
     */
    Certificate(X509Certificate x509, PrivateKey key, X509Certificate... chain) {
        this.x509 = x509;
        this.key = key;
        this.chain = chain;
    }

    /** The certificate in DER. */
    byte[] getEncoded() {
        try {
            return x509.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new PgpException(e);
        }
    }

    String getIssuer() {
        // getName returns the RFC 2253 string form.
        return x509.getIssuerX500Principal().getName();
    }

    String getSubject() {
        return x509.getSubjectX500Principal().getName();
    }

    /** The serial number in hex. */
    String getSerialNumber() {
        // Lowercase hex without leading zeros: serial 255 gives "ff".
        return x509.getSerialNumber().toString(16);
    }
}
