/*
 * Reuses RsaSigner and changes only the JCA algorithm name: a hash such as SHA256 becomes
 * SHA256withDSAinP1363Format, which yields fixed-length r and s instead of DER.
 */
package NorriTor;

/**
 * Signs its input with a DSA private key; the signature is r and s side by side, as XML signatures hold it.
 */
class DsaSigner extends RsaSigner {
    DsaSigner(CryptoHandle handle, Object owner) {
        super(handle, owner);
    }

    @Override
    protected String signatureName(String hash) {
        return hash + "withDSAinP1363Format";
    }
}
