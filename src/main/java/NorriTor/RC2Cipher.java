/*
 * Binds the Bouncy Castle RC2 engine to the shared SymmetricCipher code.
 */
package NorriTor;

import org.bouncycastle.crypto.engines.RC2Engine;

/** RC2 cipher. */
class RC2Cipher extends SymmetricCipher {
	RC2Cipher() {
		super(new RC2Engine());
	}
}
