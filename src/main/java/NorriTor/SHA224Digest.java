/*
 * Passes the name SHA-224 and null to KeyedDigest.
 */
package NorriTor;

/** SHA-224 hash. */
class SHA224Digest extends KeyedDigest {
	SHA224Digest() throws CryptoException {
		super("SHA-224", null);
	}
}
