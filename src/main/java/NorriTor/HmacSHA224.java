/*
 * An HMAC whose digest is chosen by passing SHA-224 to the base class.
 */
package NorriTor;

/** HMAC over SHA-224. */
class HmacSHA224 extends MacAlgorithm {
	HmacSHA224() throws CryptoException {
		super("SHA-224");
	}
}
