/*
 * A block cipher that passes Bouncy Castle's IDEAEngine to SymmetricCipher.
 */
package NorriTor;

import org.bouncycastle.crypto.engines.IDEAEngine;

/** IDEA cipher. */
class IDEACipher extends SymmetricCipher {
	IDEACipher() {
		super(new IDEAEngine());
	}
}
