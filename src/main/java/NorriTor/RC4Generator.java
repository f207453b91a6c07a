/*
 * Each call encrypts a zeroed buffer of the requested size, so the output is the next stretch of a
 * single keystream whose key is drawn once per instance.
 */
package NorriTor;

import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/** Random bytes from an RC4 keystream keyed with 32 SecureRandom bytes. */
class RC4Generator extends RandomGenerator {
	private final RC4Engine rc4 = new RC4Engine();

	RC4Generator() {
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		rc4.init(true, new KeyParameter(key));
	}

	@Override
	public void nextBytes(byte[] data) {
		rc4.processBytes(new byte[data.length], 0, data.length, data, 0);
	}
}
