package NorriTor;

import org.bouncycastle.crypto.engines.AESEngine;

/** AES cipher. */
class AesCipher extends SymmetricCipher {
	AesCipher() {
		super(AESEngine.newInstance());
	}
}
