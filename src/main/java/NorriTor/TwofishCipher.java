/*
 * Passes Bouncy Castle's TwofishEngine to the SymmetricCipher constructor and adds nothing else.
 */
package NorriTor;

import org.bouncycastle.crypto.engines.TwofishEngine;

/** Twofish cipher. */
class TwofishCipher extends SymmetricCipher {
	TwofishCipher() {
		super(new TwofishEngine());
	}
}
