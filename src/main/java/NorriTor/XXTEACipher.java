/*
 * Packs the padded message into little-endian 32-bit words and runs code over them in place. code
 * does 6 + 52/n rounds over n words, and sum steps by DELTA each round. Decryption starts sum at
 * rounds * DELTA and walks the words backward. After decryption, the last byte tells how many
 * bytes to strip.
 */
package NorriTor;

import java.util.Arrays;

import org.bouncycastle.util.Pack;

/**
 * XXTEA (Wheeler and Needham's corrected block TEA) over the whole message as one block, with a
 * 128-bit key. The message is padded to a multiple of 4 bytes and at least 8, each pad byte holding
 * the pad length; words are little-endian. The IV is not used.
 */
class XXTEACipher extends SymmetricCipher {
	private static final int DELTA = 0x9E3779B9;

	XXTEACipher() {
		super(null);
	}

	@Override
	protected byte[] crypt(boolean encrypt, byte[] data) throws Exception {
		int[] k = new int[4];
		// A key shorter than 16 bytes is zero-extended; a longer key is cut to 16 bytes.
		Pack.littleEndianToInt(Arrays.copyOf(key, 16), 0, k);
		byte[] buffer = data;
		if (encrypt) {
			// Pads past the length to the next multiple of 4, and to at least 8: length 5 gets 3
			// bytes of 03, length 8 gets 4 bytes of 04, and length 0 gets 8 bytes of 08.
			int padding = Math.max(8, (data.length / 4 + 1) * 4) - data.length;
			buffer = Arrays.copyOf(data, data.length + padding);
			Arrays.fill(buffer, data.length, buffer.length, (byte) padding);
		} else if (data.length < 8 || data.length % 4 != 0) {
			throw new CryptoException("Invalid XXTEA data length: " + data.length);
		}
		int[] v = new int[buffer.length / 4];
		Pack.littleEndianToInt(buffer, 0, v);
		code(v, k, encrypt);
		byte[] out = Pack.intToLittleEndian(v);
		return encrypt ? out : Arrays.copyOf(out, out.length - out[out.length - 1]);
	}

	/**
	 * Encrypts or decrypts the words in place.
	 */
	static void code(int[] v, int[] k, boolean encrypt) {
		int n = v.length;
		// Four words (16 bytes) give 6 + 13 = 19 rounds.
		int rounds = 6 + 52 / n;
		int sum = encrypt ? 0 : rounds * DELTA;
		int y = v[0];
		int z = v[n - 1];
		while (rounds-- > 0) {
			if (encrypt) {
				sum += DELTA;
			}
			int e = (sum >>> 2) & 3;
			if (encrypt) {
				for (int p = 0; p < n; p++) {
					y = v[(p + 1) % n];
					z = v[p] += mx(sum, y, z, k[(p & 3) ^ e]);
				}
			} else {
				for (int p = n - 1; p >= 0; p--) {
					z = v[(p + n - 1) % n];
					y = v[p] -= mx(sum, y, z, k[(p & 3) ^ e]);
				}
				sum -= DELTA;
			}
		}
	}

	private static int mx(int sum, int y, int z, int key) {
		return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (key ^ z));
	}
}
