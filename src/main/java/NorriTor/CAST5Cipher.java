/*
 * Hands BouncyCastle's CAST-128 engine to the SymmetricCipher base.
 */
package NorriTor;

import org.bouncycastle.crypto.engines.CAST5Engine;

/** CAST-128 cipher. */
class CAST5Cipher extends SymmetricCipher {
	CAST5Cipher() {
		super(new CAST5Engine());
	}
}
