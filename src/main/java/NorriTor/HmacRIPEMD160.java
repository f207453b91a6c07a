/*
 * An HMAC whose digest is chosen by passing RIPEMD160 to the base class.
 */
package NorriTor;

/** HMAC over RIPEMD160. */
class HmacRIPEMD160 extends MacAlgorithm {
	HmacRIPEMD160() throws CryptoException {
		super("RIPEMD160");
	}
}
