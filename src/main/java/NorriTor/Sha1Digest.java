/*
 * Computes SHA-1 incrementally: update copies bytes into a 64-byte block buffer and compresses
 * each full block into the five-word state, while countHigh and countLow track the message length
 * in bits. getDigest pads once with 0x80, zeros and the 64-bit length, then writes the state
 * big-endian as 20 bytes. After padding the state stays fixed, so repeated getDigest calls return
 * the same value until reset.
 */
package NorriTor;

public class Sha1Digest extends HashAlgorithm {
	private static final int[] ROUND_CONSTANTS = {
			0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC, 0xCA62C1D6 };

	private static final int DIGEST_LENGTH = 20;

	private int[] state;
	private int bufferPos;
	private byte[] buffer;

	private int countHigh; // 64-bit word, high
	private int countLow; // 64-bit word, low

	private boolean padded;
	private boolean overflowed;

	private int[] words;

	public Sha1Digest() {
		state = new int[DIGEST_LENGTH];
		bufferPos = 0;

		buffer = new byte[64];

		countHigh = 0;
		countLow = 0;

		padded = false;
		overflowed = false;

		// 80-entry message schedule reused by every processBlock call.
		words = new int[80];

		// Digest size in bits: 20 bytes times 8.
		hashSizeValue = 160;
		// reset here only assigns fields, so the empty catch exists only to satisfy its declared
		// CryptoException.
		try {
			reset();
		} catch (Exception e) {
		}
	}

	@Override
	public void reset() throws CryptoException {
		countLow = 0;
		countHigh = 0;
		bufferPos = 0;

		state[0] = 0x67452301;
		state[1] = 0xEFCDAB89;
		state[2] = 0x98BADCFE;
		state[3] = 0x10325476;
		state[4] = 0xC3D2E1F0;

		padded = false;
		overflowed = false;
	}

	@Override
	protected byte[] getDigest() {
		// Padding runs once; afterwards the buffer is zeroed and the counters cleared, so a second
		// call just re-serializes the unchanged state.
		if (!padded) {
			padBuffer();

			for (int i = 0; i < 64; i++) {
				buffer[i] = 0;
			}

			countLow = 0;
			countHigh = 0;

			padded = true;
		}

		hashValue = new byte[DIGEST_LENGTH];
		for (int i = 0; i < DIGEST_LENGTH; i++) {
			// Big-endian output: byte i comes from word i/4, most significant byte first; e.g. i=5
			// takes word 1 shifted right 16 bits.
			hashValue[i] = (byte) (state[i >>> 2] >>> (8 * (3 - (i & 0x03))));
		}

		return hashValue;
	}

	@Override
	protected void update(byte[] data, int offset, int length) {
		if (data == null) {
			throw new ArgumentNullException("data");
		}

		while (length > 0) {
			// Once the bit count wraps past 64 bits, the rest of the input is ignored.
			if (overflowed) {
				return;
			}

			length--;
			buffer[bufferPos++] = data[offset++];
			// Counts bits, not bytes: each byte adds 8 to the low word, and when it wraps to
			// exactly zero the high word gains one.
			countLow += 8;

			if (countLow == 0) {
				countHigh++;
				if (countHigh == 0) {
					overflowed = true;
				}
			}

			// Compresses as soon as a block is full; processBlock resets bufferPos to 0.
			if (bufferPos == 64) {
				processBlock();
			}
		}
	}

	private void processBlock() {
		int temp, wa, wb, wc, wd, we;

		// Builds 16 big-endian 32-bit words; the masks strip the sign extension Java applies when
		// shifting a negative byte.
		for (int idx = 0; idx < 16; idx++) {
			words[idx] = (buffer[idx * 4] << 24) & 0xff000000;
			words[idx] |= (buffer[idx * 4 + 1] << 16) & 0x00ff0000;
			words[idx] |= (buffer[idx * 4 + 2] << 8) & 0x0000ff00;
			words[idx] |= buffer[idx * 4 + 3] & 0x000000ff;
		}

		// Extends the schedule to 80 words, each the XOR of four earlier words rotated left by
		// one.
		for (int idx = 16; idx < 80; idx++) {
			temp = words[idx - 3] ^ words[idx - 8] ^ words[idx - 14]
					^ words[idx - 16];

			words[idx] = (temp << 1) | (temp >>> 31);
		}

		wa = state[0];
		wb = state[1];
		wc = state[2];
		wd = state[3];
		we = state[4];

		// Each of the four 20-step rounds uses its own boolean function and constant, and each
		// step rotates b left by 30 into c.
		for (int t = 0; t < 20; t++) {
			temp = ((wa << 5) | (wa >>> 27))
					+ ((wb & wc) | (~wb & wd)) + we
					+ words[t] + ROUND_CONSTANTS[0];

			we = wd;
			wd = wc;
			wc = (wb << 30) | (wb >>> 2);
			wb = wa;
			wa = temp;
		}

		for (int t = 20; t < 40; t++) {
			temp = ((wa << 5) | (wa >>> 27))
				+ (wb ^ wc ^ wd) + we
				+ words[t] + ROUND_CONSTANTS[1];

			we = wd;
			wd = wc;
			wc = (wb << 30) | (wb >>> 2);
			wb = wa;
			wa = temp;
		}

		for (int t = 40; t < 60; t++) {
			temp = ((wa << 5) | (wa >>> 27))
					+ ((wb & wc) | (wb & wd) | (wc & wd)) + we
					+ words[t] + ROUND_CONSTANTS[2];

			we = wd;
			wd = wc;
			wc = (wb << 30) | (wb >>> 2);
			wb = wa;
			wa = temp;
		}

		for (int t = 60; t < 80; t++) {
			temp = ((wa << 5) | (wa >>> 27))
				+ (wb ^ wc ^ wd) + we
				+ words[t] + ROUND_CONSTANTS[3];

			we = wd;
			wd = wc;
			wc = (wb << 30) | (wb >>> 2);
			wb = wa;
			wa = temp;
		}

		// Adds the round result into the running state with 32-bit wraparound.
		state[0] += wa;
		state[1] += wb;
		state[2] += wc;
		state[3] += wd;
		state[4] += we;

		bufferPos = 0;
	}

	private void padBuffer() {
		// The tail needs 9 bytes, the 0x80 marker plus 8 length bytes, so past 55 buffered bytes
		// the marker block is compressed and a second zero block carries the length; e.g.
		// bufferPos 60 puts 0x80 at 60 and zeros at 61 to 63, then fills 0 to 55 with zeros.
		if (bufferPos > 55) {
			buffer[bufferPos++] = (byte)0x80;
			
			while (bufferPos < 64) {
				buffer[bufferPos++] = 0;
			}

			processBlock();

			while (bufferPos < 56) {
				buffer[bufferPos++] = 0;
			}
		} else {
			buffer[bufferPos++] = (byte)0x80;
			
			while (bufferPos < 56) {
				buffer[bufferPos++] = 0;
			}
		}

		// Bit length as a big-endian 64-bit value in the last 8 bytes, high word first.
		buffer[56] = (byte) (countHigh >>> 24);
		buffer[57] = (byte) (countHigh >>> 16);
		buffer[58] = (byte) (countHigh >>> 8);
		buffer[59] = (byte) countHigh;
		buffer[60] = (byte) (countLow >>> 24);
		buffer[61] = (byte) (countLow >>> 16);
		buffer[62] = (byte) (countLow >>> 8);
		buffer[63] = (byte) countLow;

		processBlock();
	}
}
