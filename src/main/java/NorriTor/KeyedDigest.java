/*
 * Wraps a JDK or Bouncy Castle MessageDigest and, when a key block is set, runs the HMAC inner and
 * outer passes around it. Every reset feeds the inner pad, so streamed update calls hash as the
 * inner message. getDigest then adds the outer pass and resets for the next message, and
 * computeDigest does the same in one call.
 */
package NorriTor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A hash by JCA name, or its HMAC (RFC 2104) when a key is given.
 */
public class KeyedDigest extends HashAlgorithm {
	/** Supplies the hashes the JDK lacks (MD4, RIPEMD-160); never registered. */
	static final Provider BC = new BouncyCastleProvider();

	MessageDigest md;
	/** The key padded to the hash's block size; null for a plain hash. */
	byte[] keyBlock;

	public KeyedDigest() {
	}

	public KeyedDigest(String algorithm, byte[] key) throws CryptoException {
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			try {
				md = MessageDigest.getInstance(algorithm, BC);
			} catch (NoSuchAlgorithmException e2) {
				throw new CryptoException(e2);
			}
		}
		hashSizeValue = md.getDigestLength() * 8;
		// prepareKey uses md to hash long keys, so reset must follow it to clear md and feed the
		// inner pad.
		keyBlock = prepareKey(md, key);
		reset();
	}

	/**
	 * Returns the key as an HMAC key block: hashed when longer than a block, zero-padded; null stays null.
	 */
	protected byte[] prepareKey(MessageDigest md, byte[] key) {
		if (key == null) {
			return null;
		}
		// Digests longer than 32 bytes, such as SHA-384 and SHA-512, use 128-byte blocks; SHA-256
		// with 32 bytes and shorter digests use 64.
		int blockSize = md.getDigestLength() > 32 ? 128 : 64;
		md.reset();
		// A 100-byte key with a 64-byte block is hashed first, and the hash is then zero-padded to
		// 64 bytes. An empty key gives a block of zeros, so it still produces an HMAC.
		return Arrays.copyOf(key.length > blockSize ? md.digest(key) : key, blockSize);
	}

	/**
	 * Hashes data at once: a plain hash when keyBlock is null, else its HMAC.
	 */
	protected byte[] computeDigest(MessageDigest md, byte[] keyBlock, byte[] data) {
		if (keyBlock != null) {
			md.update(pad(keyBlock, 0x36));
		}
		return outer(md, keyBlock, md.digest(data));
	}

	@Override
	public void reset() {
		md.reset();
		if (keyBlock != null) {
			md.update(pad(keyBlock, 0x36));
		}
	}

	@Override
	protected void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	@Override
	protected byte[] getDigest() {
		hashValue = outer(md, keyBlock, md.digest());
		reset();
		return hashValue;
	}

	private static byte[] outer(MessageDigest md, byte[] keyBlock, byte[] inner) {
		if (keyBlock == null) {
			return inner;
		}
		md.update(pad(keyBlock, 0x5c));
		return md.digest(inner);
	}

	private static byte[] pad(byte[] keyBlock, int value) {
		byte[] result = new byte[keyBlock.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (keyBlock[i] ^ value);
		}
		return result;
	}
}
