/*
 * Passes the name SHA3-224 and null to KeyedDigest.
 */
package NorriTor;

/** SHA3-224 hash. */
class SHA3_224Digest extends KeyedDigest {
	SHA3_224Digest() throws CryptoException {
		super("SHA3-224", null);
	}
}
