/*
 * Feeds every update to an MD5 and a SHA-1 digest side by side and joins their results, MD5 first:
 * 16 + 20 = 36 bytes, or 288 bits.
 */
package NorriTor;

import org.bouncycastle.util.Arrays;

/** MD5 and SHA-1 of the same data, concatenated (36 bytes). */
class MD5SHA1Digest extends HashAlgorithm {
	private final KeyedDigest md5 = new KeyedDigest("MD5", null);
	private final KeyedDigest sha1 = new KeyedDigest("SHA-1", null);

	MD5SHA1Digest() throws CryptoException {
		hashSizeValue = md5.hashSizeValue + sha1.hashSizeValue;
	}

	@Override
	public void reset() {
		md5.reset();
		sha1.reset();
	}

	@Override
	protected void update(byte[] data, int offset, int length) {
		md5.update(data, offset, length);
		sha1.update(data, offset, length);
	}

	@Override
	protected byte[] getDigest() {
		// Each inner getDigest resets its own digest, so the pair is ready for a new message.
		return hashValue = Arrays.concatenate(md5.getDigest(), sha1.getDigest());
	}
}
