/*
 * Subclasses supply update, getDigest and reset. digest and process drive them for a one-shot hash
 * or for streaming, with an optional copy of the data.
 */
package NorriTor;

/**
 * Base of the streaming hashes: update feeds data, getDigest returns the hash, reset starts over.
 */
public abstract class HashAlgorithm {
	/** Size of the hash in bits. */
	protected int hashSizeValue;
	/** The last hash computed. */
	protected byte[] hashValue;

	public abstract void reset() throws CryptoException;

	protected abstract byte[] getDigest();

	protected abstract void update(byte[] data, int offset, int length);

	/**
	 * Hashes the whole array and resets for the next use.
	 */
	public byte[] digest(byte[] data) throws CryptoException {
		update(data, 0, data.length);
		// The digest is taken before reset, so the reset can clear state without losing the
		// result.
		byte[] result = getDigest();
		// Resetting afterwards means the next digest or update starts from an empty hash.
		reset();
		return result;
	}

	/**
	 * Feeds count bytes into the hash and copies them to output when it is another place.
	 * @return the number of bytes processed
	 */
	public int process(byte[] input, int offset, int count, byte[] output, int outputOffset) {
		update(input, offset, count);
		// The data is copied only when output is given and names a different place. With the same
		// array and offset it is only hashed, and with a null output nothing is copied.
		if (output != null && (output != input || outputOffset != offset)) {
			// System.arraycopy handles overlapping ranges of one array as if it copied through a
			// temporary buffer.
			System.arraycopy(input, offset, output, outputOffset, count);
		}
		return count;
	}
}
