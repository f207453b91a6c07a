/*
 * Plugs Bouncy Castle's XTEA block engine into the SymmetricCipher base.
 */
package NorriTor;

import org.bouncycastle.crypto.engines.XTEAEngine;

/** XTEA cipher. */
class XTEACipher extends SymmetricCipher {
	XTEACipher() {
		// Each instance gets its own engine.
		super(new XTEAEngine());
	}
}
