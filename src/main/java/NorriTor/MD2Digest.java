/*
 * Unkeyed MD2 hash; if the JDK lacks the algorithm, Bouncy Castle is tried.
 */
package NorriTor;

/** MD2 hash. */
class MD2Digest extends KeyedDigest {
	MD2Digest() throws CryptoException {
		super("MD2", null);
	}
}
