/*
 * Hands BouncyCastle's Blowfish engine to the SymmetricCipher base.
 */
package NorriTor;

import org.bouncycastle.crypto.engines.BlowfishEngine;

/** Blowfish cipher. */
class BlowfishCipher extends SymmetricCipher {
	BlowfishCipher() {
		super(new BlowfishEngine());
	}
}
