/*
 * Hands BouncyCastle's RC4 engine to the SymmetricCipher base, which does the work.
 */
package NorriTor;

import org.bouncycastle.crypto.engines.RC4Engine;

/** RC4 stream cipher. */
class ARCFourCipher extends SymmetricCipher {
	ARCFourCipher() {
		super(new RC4Engine());
	}
}
