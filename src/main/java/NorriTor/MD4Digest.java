/*
 * Unkeyed MD4 hash, which KeyedDigest gets from Bouncy Castle when the JDK lacks it.
 */
package NorriTor;

/** MD4 hash. */
class MD4Digest extends KeyedDigest {
	MD4Digest() throws CryptoException {
		super("MD4", null);
	}
}
