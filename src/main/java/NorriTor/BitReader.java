/*
 * Keeps a bit position over a byte array; callers peek at bits and then drop the ones they used.
 */
package NorriTor;

/**
 * Reads the bits of a byte array least significant bit first, as DEFLATE stores them.
 */
class BitReader {
	private final byte[] data;
	private int bitPos = 0;

	BitReader(byte[] data) {
		this.data = data;
	}

	/**
	 * The next n bits, first bit lowest, or -1 if fewer than n remain. Nothing is consumed.
	 */
	int peekBits(int n) {
		if (n > availableBits())
			return -1;
		int v = 0;
		for (int i = 0; i < n; i++) {
			int p = bitPos + i;
			// Bit p is bit p & 7 of byte p >> 3. With first byte 0x06, peekBits(3) reads bits 0,
			// 1, 1 and gives 6.
			v |= ((data[p >> 3] >> (p & 7)) & 1) << i;
		}
		return v;
	}

	void dropBits(int n) {
		bitPos += n;
	}

	int availableBits() {
		return data.length * 8 - bitPos;
	}
}
