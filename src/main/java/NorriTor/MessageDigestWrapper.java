/*
 * Thin wrapper over a JDK MessageDigest: updates accumulate until digest, which returns the hash
 * and resets for the next message. An unknown name fails in the constructor.
 */
package NorriTor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest named as the JDK names it ("md5", "sha1", "sha-256", ...).
 */
class MessageDigestWrapper {
	private final MessageDigest md;

	MessageDigestWrapper(String algorithm) throws NoSuchAlgorithmException {
		md = MessageDigest.getInstance(algorithm);
	}

	void reset() {
		md.reset();
	}

	void update(byte[] data) {
		md.update(data);
	}

	void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	byte[] digest() {
		return md.digest();
	}
}
