/*
 * An HMAC whose digest is chosen by passing SHA-512 to the base class.
 */
package NorriTor;

/** HMAC over SHA-512. */
class HmacSHA512 extends MacAlgorithm {
	HmacSHA512() throws CryptoException {
		super("SHA-512");
	}
}
