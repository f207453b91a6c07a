/*
 * Passes the name SHA-384 and null to KeyedDigest.
 */
package NorriTor;

/** SHA-384 hash. */
class SHA384Digest extends KeyedDigest {
	SHA384Digest() throws CryptoException {
		super("SHA-384", null);
	}
}
