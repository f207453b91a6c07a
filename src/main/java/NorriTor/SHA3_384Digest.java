/*
 * Passes the name SHA3-384 and null to KeyedDigest.
 */
package NorriTor;

/** SHA3-384 hash. */
class SHA3_384Digest extends KeyedDigest {
	SHA3_384Digest() throws CryptoException {
		super("SHA3-384", null);
	}
}
