/*
 * Passes the name SHA3-512 and null to KeyedDigest.
 */
package NorriTor;

/** SHA3-512 hash. */
class SHA3_512Digest extends KeyedDigest {
	SHA3_512Digest() throws CryptoException {
		super("SHA3-512", null);
	}
}
