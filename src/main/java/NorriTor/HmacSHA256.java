/*
 * An HMAC whose digest is chosen by passing SHA-256 to the base class.
 */
package NorriTor;

/** HMAC over SHA-256. */
class HmacSHA256 extends MacAlgorithm {
	HmacSHA256() throws CryptoException {
		super("SHA-256");
	}
}
