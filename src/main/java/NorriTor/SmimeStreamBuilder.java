/*
 * Builds an S/MIME encoding pipeline by wrapping an input stream in layers chosen by the setters
 * and buildStream's flags. buildStream first wraps the source in a digesting stream. It then adds,
 * when requested and in this order, compression before signing, signing as multipart/signed or
 * signed-data, compression after signing, and enveloped encryption, with Base64 and temp-file
 * wrappers where called for. After each layer, mimeHeaders is replaced with the headers of that
 * outermost layer, so getMimeHeaders reflects the last buildStream call. The setters must run
 * before buildStream, which reads the stored algorithms, certificates and recipients as it builds
 * the layers.
 */
package NorriTor;

import java.io.InputStream;
import java.util.Vector;

/**
 * Creates a layered stream of the SMIME encoded file.
 */
class SmimeStreamBuilder extends ComponentBase {

    // SMIME options
    private boolean detached = false;
    private boolean compress = false;
    private boolean multipartSigned = true;
    private boolean encrypt = false;
    private boolean embedCertificates = true;
    private boolean embedChain = true;
    private boolean embedCrls = false;
    private boolean sign = false;
    /**
     * When true, compression runs before signing and the signature covers the compressed data;
     * when false, compression wraps the signed output.
     */
    private boolean compressFirst = false;
    /**
     * Headers of the outermost layer built so far. Each layer passes the previous value into its
     * wrapper stream before replacing it.
     */
    private String mimeHeaders = "";
    private String cipherAlgorithm = "";
    /**
     * Derived by setCipherAlgorithm; 0 means the algorithm matched none of the listed names or
     * identifiers.
     */
    private int keySize = 0;
    private String digestAlgorithm = "";
    private Vector recipients = new Vector();
    private Certificate certificate = null;
    private Certificate privateKey = null;
    /**
     * The digesting stream the signing layer reads from. buildStream replaces it when compression
     * runs first, so the signature covers the compressed bytes.
     */
    private DigestingStream encodingStream = null;
    /**
     * When null, usesTempFiles returns false and no TempFileStream layers are added.
     */
    private DebugLogger tempFilePolicy = null;
    
    /**
     * Creates an SMIME stream builder with the
     * specified base source stream/object.
     */
    SmimeStreamBuilder(Object base) {
        super(base);
    }

    /**
     * Sets the recipients of the encrypted message.
     */
    public void setRecipients(Vector certificates) {
        recipients = certificates;
    }

    /**
     * Sets the private signing key.
     */
    public void setPrivateKey(Certificate privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Sets the certificate used to sign the
     * output stream.
     */
    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * Sets the encryption algorithm used
     * to encrypt the file.
     */
    public void setCipherAlgorithm(String encAlg) {
        // The key size is chosen from the upper-cased, normalized name or its dotted identifier.
        // For example, an input that normalizes to AESCBC192 gets 192, while an unlisted name gets
        // 0.
        cipherAlgorithm = ArrayUtil.normalize(encAlg.toUpperCase());
        if (cipherAlgorithm.equals("RC2CBC40"))
            keySize = 40;
        else if (cipherAlgorithm.equals("RC2CBC64"))
            keySize = 64;
        else if (cipherAlgorithm.equals("RC2CBC128") || cipherAlgorithm.equals("1.2.840.113549.3.2"))
            keySize = 128;
        else if (cipherAlgorithm.equals("AESCBC128") || cipherAlgorithm.equals("2.16.840.1.101.3.4.1.2"))
            keySize = 128;
        else if (cipherAlgorithm.equals("AESCBC192") || cipherAlgorithm.equals("2.16.840.1.101.3.4.1.22"))
            keySize = 192;
        else if (cipherAlgorithm.equals("AESCBC256") || cipherAlgorithm.equals("2.16.840.1.101.3.4.1.42"))
            keySize = 256;
        else
            keySize = 0;

        // The stored value is converted with AlgorithmOids.toOid. If it then matches one of the
        // two listed identifiers while the size is still 0, 128 is used.
        cipherAlgorithm = AlgorithmOids.toOid(cipherAlgorithm);
        if ((cipherAlgorithm.equals("1.2.840.113549.3.2") || 
             cipherAlgorithm.equals("2.16.840.1.101.3.4.1.2")) && keySize == 0)
            keySize = 128;
    }

    /**
     * Sets whether the signature is detached
     * from the signed content.
     */
    public void setDetached(boolean isDetached) {
        detached = isDetached;
    }

    /**
     * Sets whether the signature will be contained
     * in a multipart/signed mime entity.
     */
    public void setMultipartSigned(boolean multipartSign) {
        multipartSigned = multipartSign;
    }

    /**
     * Sets whether the signed output stream will include
     * the signer's public certificate.
     */
    public void setEmbedCertificates(boolean embedCert) {
        embedCertificates = embedCert;
    }

    /**
     * Sets whether the signed output stream will include
     * certificate's public chain certificate.
     */
    public void setEmbedChain(boolean embedChain) {
        this.embedChain = embedChain;
    }

    /**
     * Sets whether the signed output stream will include
     * any certificate revocation lists.
     */
    public void setEmbedCrls(boolean embedCrls) {
        this.embedCrls = embedCrls;
    }

    /**
     * Sets the digest algorithm used to sign 
     * the output stream.
     */
    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * Returns the mime headers of the
     * outermost layer.
     */
    public String getMimeHeaders() {
        return mimeHeaders;
    }

    /**
     * Returns whether or not intermediate streams
     * will use temporary files to hold their data.
     */
    public boolean usesTempFiles() {
        return tempFilePolicy != null && tempFilePolicy.isEnabled();
    }

    public InputStream buildStream(InputStream baseStream,
                                   boolean encrypt,
                                   boolean compress,
                                   boolean sign,
                                   String contentType,
                                   boolean ascii,
                                   int digest) {
        this.encrypt = encrypt;
        this.compress = compress;
        this.sign = sign;
        mimeHeaders = "";
        // A nonzero digest argument overrides the configured digestAlgorithm. Only when signing
        // with 0 is the id looked up, and that lookup throws PgpException for an unrecognized
        // name.
        if (sign && digest == 0)
            digest = hashAlgorithmId(digestAlgorithm);

        // Build input stream 
        InputStream inStream = baseStream;
        // The optional temp-file layer sits below the digest stream, which is built over it with
        // the caller's content type.
        if (usesTempFiles())
            inStream = new TempFileStream(inStream, tempFilePolicy, ".input", contentType);

        // Wrap in digest stream
        encodingStream = new DigestingStream(inStream, contentType, digest);
        inStream = encodingStream;

        if (compress && compressFirst) {
            // Compress the stream
            inStream = new CompressingStream(inStream, mimeHeaders);            
            // Base64 is added to this inner layer only when it will be outermost, meaning neither
            // signing nor encryption follows.
            boolean b64 = ascii && !sign && !encrypt;
            this.mimeHeaders = "Content-Type: application/pkcs7-mime; " +
                               "smime-type=compressed-data; name=\"smime.p7z\"\r\n";
            this.mimeHeaders += "Content-Disposition: attachment; filename=smime.p7z\r\n";
            this.mimeHeaders += "Content-Transfer-Encoding: " + ((b64) ? "base64" : "binary") + "\r\n\r\n";

            if (b64)
                inStream = new Base64EncodingStream(inStream);

            if (usesTempFiles())
                inStream = new TempFileStream(inStream, tempFilePolicy, ".compress", mimeHeaders);

            // The signing layer reads encodingStream rather than inStream, so this second digest
            // stream is what gets signed. It is built over the compressed data with the
            // compressed-data headers.
            encodingStream = new DigestingStream(inStream, mimeHeaders, digest);
        }

        if (sign) {
            String algorithm = hashAlgorithmName(digest);
            // Signed-data output is Base64 only when it is outermost in ASCII mode, with no
            // encryption and no later compression. Example: ascii true, encrypt false, compress
            // true and compressFirst false gives binary here, because the later compression layer
            // handles the encoding.
            boolean b64 = ascii && !encrypt && (!compress || compressFirst);
            if (multipartSigned) {
                // Initialize multipart signing stream
                String boundary = createBoundary();
                inStream = new MultipartSignedStream(encodingStream, boundary, detached, 
                                         embedCertificates, embedChain, embedCrls, 
                                         digest, certificate, privateKey);                    
                mimeHeaders = "MIME-Version: 1.0\r\n";
                mimeHeaders += "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; " + 
                                    "micalg=" + algorithm + "; boundary=\"" + boundary + "\"\r\n\r\n";
            } else {
                inStream = new SignedDataStream(encodingStream,
                                        embedCertificates, embedChain, embedCrls, 
                                        digest, certificate, privateKey);
                                        
                mimeHeaders = "Mime-Version: 1.0\r\n";
                mimeHeaders += "Content-Type: application/pkcs7-mime; smime-type=signed-data; name=\"smime.p7m\"\r\n";
                if (b64)
                    mimeHeaders += "Content-Transfer-Encoding: base64\r\n";
                mimeHeaders += "Content-Disposition: attachment; filename=\"smime.p7m\"\r\n\r\n";

                if (b64)
                    inStream = new Base64EncodingStream(inStream);
            }

            if (usesTempFiles())                        
                inStream = new TempFileStream(inStream, tempFilePolicy, ".sign", mimeHeaders);
        }
        
        if (compress && !compressFirst) {
            // Compress the stream
            inStream = new CompressingStream(inStream, mimeHeaders);            
            // After signing, this layer's Base64 depends only on encryption, since this layer is
            // outermost unless encryption follows.
            boolean b64 = ascii && !encrypt;
            this.mimeHeaders = "Content-Type: application/pkcs7-mime; " +
                               "smime-type=compressed-data; name=\"smime.p7z\"\r\n";
            this.mimeHeaders += "Content-Disposition: attachment; filename=smime.p7z\r\n";
            this.mimeHeaders += "Content-Transfer-Encoding: " + ((b64) ? "base64" : "binary") + "\r\n\r\n";

            if (b64)
                inStream = new Base64EncodingStream(inStream);

            if (usesTempFiles())
                inStream = new TempFileStream(inStream, tempFilePolicy, ".compress", mimeHeaders);
        }

        if (encrypt) {
            // Each recipient must be a Certificate, since any other element fails the cast. The
            // encoded bytes are collected in order and passed, with the count, to the
            // enveloped-data layer.
            byte[][] recipientCerts = new byte[recipients.size()][]; 
            for (int i = 0; i < recipients.size(); ++i) {
                recipientCerts[i] = ((Certificate)recipients.elementAt(i)).getEncoded();
            }

            inStream = new EnvelopedDataStream(inStream, mimeHeaders, recipientCerts, recipients.size(),
                                cipherAlgorithm, keySize);            
            this.mimeHeaders = "Mime-Version: 1.0\r\n";
            this.mimeHeaders += "Content-Type: application/pkcs7-mime; " +
                                "smime-type=enveloped-data; name=\"smime.p7m\"\r\n";

            // Encrypted output is Base64 whenever ascii is set, because no further layer is added
            // over it.
            if (ascii)
                this.mimeHeaders += "Content-Transfer-Encoding: base64\r\n";

            this.mimeHeaders += "Content-Disposition: attachment; filename=\"smime.p7m\"\r\n\r\n";

            if (ascii)
                inStream = new Base64EncodingStream(inStream);

            if (usesTempFiles())
                inStream = new TempFileStream(inStream, tempFilePolicy, ".encrypt", mimeHeaders);
        }
        
        return inStream;
    }

    /**
     * Names are matched ignoring case and dotted identifiers exactly; ids run 1 to 6, with sha-224
     * at 3. Any other value throws PgpException, so signing with digest 0 needs a recognized
     * digestAlgorithm.
     */
    private static int hashAlgorithmId(String algorithm) {
        int digest = 0;
        if (algorithm.toLowerCase().equals("sha1") || algorithm.equals("1.3.14.3.2.26"))
            digest = 1;
        else if (algorithm.toLowerCase().equals("md5") || algorithm.equals("1.2.840.113549.2.5"))
            digest = 2;
        else if (algorithm.toLowerCase().equals("sha-256") || algorithm.equals("2.16.840.1.101.3.4.2.1"))
            digest = 4;
        else if (algorithm.toLowerCase().equals("sha-384") || algorithm.equals("2.16.840.1.101.3.4.2.2"))
            digest = 5;
        else if (algorithm.toLowerCase().equals("sha-512") || algorithm.equals("2.16.840.1.101.3.4.2.3"))
            digest = 6;
        else if (algorithm.toLowerCase().equals("sha-224") || algorithm.equals("2.16.840.1.101.3.4.2.4"))
            digest = 3;
        else
            throw new PgpException(194, "Unrecognized hash algorithm.");
        return digest;
    }

    /**
     * Reverses hashAlgorithmId for ids 1 to 6; any other id yields an empty string, which then
     * appears as the micalg value.
     */
    private static String hashAlgorithmName(int digest) {
        String algName = "";
        if (digest == 1)
            algName = "sha1";
        else if (digest == 2)
            algName = "md5";
        else if (digest == 4)
            algName = "sha-256";
        else if (digest == 5)
            algName = "sha-384";
        else if (digest == 6)
            algName = "sha-512";
        else if (digest == 3)
            algName = "sha-224";
        return algName;
    }

    /**
     * The hash input is this object's hashCode as bytes, and the resulting hash is appended as hex
     * after a fixed prefix. Exceptions from setting the algorithm and encoding are ignored, and
     * the hash is still taken.
     */
    private String createBoundary() {
        byte[] nonce = ArrayUtil.toBytes(hashCode());            
        HmacGenerator hash = new HmacGenerator(null, new Object());
        hash.setInput(nonce);
        try {
            hash.setAlgorithm(1);
            hash.setEncoding(2);
        } catch (PgpException ex) {
        }
        return "boundary" + ArrayUtil.toHexString(hash.getHash());
    }    
}
