/*
 * Passes the name SHA-256 and null to KeyedDigest.
 */
package NorriTor;

/** SHA-256 hash. */
class SHA256Digest extends KeyedDigest {
	SHA256Digest() throws CryptoException {
		super("SHA-256", null);
	}
}
