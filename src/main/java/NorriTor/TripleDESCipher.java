/*
 * Passes Bouncy Castle's DESedeEngine to the SymmetricCipher constructor and adds nothing else.
 */
package NorriTor;

import org.bouncycastle.crypto.engines.DESedeEngine;

/** Triple DES cipher. */
class TripleDESCipher extends SymmetricCipher {
	TripleDESCipher() {
		super(new DESedeEngine());
	}
}
