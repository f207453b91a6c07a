/*
 * Signs a whole input stream as a CMS SignedData, and the caller reads the DER encoding back as a
 * byte stream. The constructor runs the static sign at once, always with the content encapsulated,
 * and hands the result to ByteArrayInputStream. So all signing, and any failure as PgpException
 * 220, happens before the first read. sign can also be called alone with encapsulate false.
 */
package NorriTor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A CMS SignedData (DER) that holds the input. Digest numbers: 1 SHA-1, 2 MD5, 3 SHA-224,
 * 4 SHA-256, 5 SHA-384, 6 SHA-512.
 */
class SignedDataStream extends ByteArrayInputStream {
    /**
     * Indexed by the digest number; the name is joined to the key type to form the JCA signature
     * name.
     */
    private static final String[] DIGESTS = { "", "SHA1", "MD5", "SHA224", "SHA256", "SHA384", "SHA512" };

    SignedDataStream(InputStream in, boolean embedCerts, boolean embedChain, boolean embedCrls, int digest,
                     Certificate certificate, Certificate keyHolder) {
        super(sign(in, true, embedCerts, embedChain, digest, certificate, keyHolder));
    }

    /**
     * Signs all of the input with the key of keyHolder (else of the certificate), holding the
     * input when encapsulate is set. No source of revocation lists exists, so none are embedded.
     */
    static byte[] sign(InputStream in, boolean encapsulate, boolean embedCerts, boolean embedChain, int digest,
                       Certificate certificate, Certificate keyHolder) {
        try {
            PrivateKey key = keyHolder != null && keyHolder.key != null ? keyHolder.key : certificate.key;
            // JCA signature names call EC signing ECDSA, so digest 4 gives SHA256withECDSA with an
            // EC key and SHA256withRSA with an RSA key.
            String keyType = key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm();
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder(DIGESTS[digest] + "with" + keyType).build(key), certificate.x509));
            // These are the certificates carried in the message. With neither embed flag set the
            // store is empty, and a verifier must find the signer's certificate elsewhere.
            List<Object> certs = new ArrayList<>();
            if (embedCerts)
                certs.add(certificate.x509);
            if (embedChain && certificate.chain != null)
                certs.addAll(List.of(certificate.chain));
            gen.addCertificates(new JcaCertStore(certs));
            // The whole input is read into memory first; with encapsulate false the output holds
            // only the signature over it.
            return gen.generate(new CMSProcessableByteArray(in.readAllBytes()), encapsulate).getEncoded();
        } catch (Exception e) {
            throw new PgpException(220, "Unknown crypto error: " + PgpException.describe(e));
        }
    }
}
