/*
 * Binds the shared symmetric cipher base to the Bouncy Castle DES engine.
 */
package NorriTor;

import org.bouncycastle.crypto.engines.DESEngine;

/** DES cipher. */
class DESCipher extends SymmetricCipher {
	DESCipher() {
		super(new DESEngine());
	}
}
