/*
 * Unkeyed MD5 hash built on KeyedDigest with a null key.
 */
package NorriTor;

/** MD5 hash. */
class MD5Digest extends KeyedDigest {
	MD5Digest() throws CryptoException {
		super("MD5", null);
	}
}
