/*
 * Computes an XML signature value. The given XML is canonicalized for its SignedInfo element, and
 * the method name selects RSA, DSA or HMAC. The canonical bytes are then signed or MACed, and the
 * result is stored base64-encoded in signatureValue. A method that matches none of the four names
 * fails with code 602.
 */
package NorriTor;

class SignatureCalculator extends XmlSecurityBase {
    public void calculateSignatureValue(String xml, String canonicalizationMethod, boolean withComments, boolean exclusive, String signatureMethod, Certificate certificate, KeyData hmacKey, ValueHolder signatureValue) {
        ValueHolder canonicalData = new ValueHolder();
        int status = -1;
        RsaSigner rsaSigner = new RsaSigner(null, new Object());
        DsaSigner dsaSigner = new DsaSigner(null, new Object());
        HmacGenerator hmac = new HmacGenerator(null, new Object());
        Canonicalizer canonicalizer = new Canonicalizer();
        this.log("Starting to calculate signature value.");
        this.log(this.format("Signature method: {0}", signatureMethod));
        canonicalizer.setOptions(this.getOptions());
        // The canonicalizer takes its options from the base class and targets SignedInfo, using
        // the caller's comment and exclusive settings.
        canonicalizer.configure(canonicalizationMethod, "SignedInfo", withComments, exclusive, "");
        canonicalizer.load(xml, true);
        canonicalData.setValue(canonicalizer.getOutput());
        // 0 = RSA, 1 = DSA, 2 = HMAC
        byte algorithm;
        // The names are tried in a fixed order. The first match sets the signer's hash choice and
        // the algorithm branch used below.
        if (this.matches(signatureMethod, "RSA-SHA256")) {
            rsaSigner.setHashAlgorithm(2);
            algorithm = 0;
        } else if (this.matches(signatureMethod, "RSA-SHA1")) {
            rsaSigner.setHashAlgorithm(0);
            algorithm = 0;
        } else if (this.matches(signatureMethod, "DSA-SHA1")) {
            dsaSigner.setHashAlgorithm(0);
            algorithm = 1;
        } else {
            if (!this.matches(signatureMethod, "HMAC-SHA1")) {
                throw new PgpException(602, this.format("Signature algorithm '{0}' is not supported.", signatureMethod));
            }

            algorithm = 2;
        }

        // What gets signed is the canonical text turned into bytes, not the raw XML.
        byte[] data = ArrayUtil.toBytes(canonicalData.getValue());
        if (algorithm == 0) {
            rsaSigner.setCertificate(certificate);
            rsaSigner.setInput(data);
            rsaSigner.sign();
            signatureValue.setValue(ArrayUtil.toText(ArrayUtil.base64Encode(rsaSigner.getSignature(), false)));
        } else if (algorithm == 1) {
            dsaSigner.setCertificate(certificate);
            dsaSigner.setInput(data);
            dsaSigner.sign();
            signatureValue.setValue(ArrayUtil.toText(ArrayUtil.base64Encode(dsaSigner.getSignature(), false)));
        } else if (algorithm == 2) {
            hmac.setHexOutput(false);
            hmac.setAlgorithm(11);
            hmac.setInput(data);
            // setKey is called only when the key has at least one byte.
            if (hmacKey.size() > 0) {
                hmac.setKey(hmacKey.getBytes());
            }

            hmac.compute();
            signatureValue.setValue(ArrayUtil.toText(ArrayUtil.base64Encode(hmac.getMac(), false)));
        }

        this.log(this.format("Signature value: {0}", signatureValue.getValue()));
    }
}
