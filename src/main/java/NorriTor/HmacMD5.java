/*
 * An HMAC whose digest is chosen by passing MD5 to the base class.
 */
package NorriTor;

/** HMAC over MD5. */
class HmacMD5 extends MacAlgorithm {
	HmacMD5() throws CryptoException {
		super("MD5");
	}
}
