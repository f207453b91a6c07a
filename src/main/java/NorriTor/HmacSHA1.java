/*
 * An HMAC whose digest is chosen by passing SHA-1 to the base class.
 */
package NorriTor;

/** HMAC over SHA-1. */
class HmacSHA1 extends MacAlgorithm {
	HmacSHA1() throws CryptoException {
		super("SHA-1");
	}
}
