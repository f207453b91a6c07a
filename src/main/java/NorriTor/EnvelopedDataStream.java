/*
 * Encrypts the headers and then the whole input into a CMS EnvelopedData with BouncyCastle at
 * construction, and then serves the encoded bytes as an in-memory stream. Every recipient gets a
 * key-transport entry built from its certificate, so any one of them can decrypt the result. All
 * failures, from a bad certificate to a cipher error, become PgpException 220.
 */
package NorriTor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * A CMS EnvelopedData (DER) of the headers and the input, for recipients given as DER
 * certificates. The key size is used by RC2 only; the other ciphers have theirs in the OID.
 */
class EnvelopedDataStream extends ByteArrayInputStream {

    EnvelopedDataStream(InputStream in, String headers, byte[][] recipients, int count, String cipherOid,
                        int keySize) {
        super(envelope(in, headers, recipients, count, cipherOid, keySize));
    }

    private static byte[] envelope(InputStream in, String headers, byte[][] recipients, int count,
                                   String cipherOid, int keySize) {
        try {
            CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Only the first count entries of recipients are used, so count must not exceed
            // recipients.length.
            for (int i = 0; i < count; i++)
                gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
                        (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(recipients[i]))));
            ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(cipherOid);
            // keySize is passed for this one OID only and goes unused for every other cipher.
            JceCMSContentEncryptorBuilder cipher = cipherOid.equals("1.2.840.113549.3.2")
                    ? new JceCMSContentEncryptorBuilder(oid, keySize) : new JceCMSContentEncryptorBuilder(oid);
            // The whole message is read into memory before it is encrypted.
            return gen.generate(new CMSProcessableByteArray(DigestingStream.readAll(in, headers)),
                    cipher.build()).getEncoded();
        } catch (Exception e) {
            throw new PgpException(220, "Unknown crypto error: " + PgpException.describe(e));
        }
    }
}
