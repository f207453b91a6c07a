/*
 * Binds the TEA block engine to SymmetricCipher's padded CBC handling.
 */
package NorriTor;

import org.bouncycastle.crypto.engines.TEAEngine;

/** TEA cipher. */
class TEACipher extends SymmetricCipher {
	TEACipher() {
		super(new TEAEngine());
	}
}
