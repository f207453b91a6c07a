/*
 * Passes the name SHA3-256 and null to KeyedDigest.
 */
package NorriTor;

/** SHA3-256 hash. */
class SHA3_256Digest extends KeyedDigest {
	SHA3_256Digest() throws CryptoException {
		super("SHA3-256", null);
	}
}
