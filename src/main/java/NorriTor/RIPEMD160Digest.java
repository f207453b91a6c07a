/*
 * Passes the name RIPEMD160 and null to KeyedDigest.
 */
package NorriTor;

/** RIPEMD-160 hash. */
class RIPEMD160Digest extends KeyedDigest {
	RIPEMD160Digest() throws CryptoException {
		super("RIPEMD160", null);
	}
}
