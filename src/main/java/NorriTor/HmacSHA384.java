/*
 * An HMAC whose digest is chosen by passing SHA-384 to the base class.
 */
package NorriTor;

/** HMAC over SHA-384. */
class HmacSHA384 extends MacAlgorithm {
	HmacSHA384() throws CryptoException {
		super("SHA-384");
	}
}
