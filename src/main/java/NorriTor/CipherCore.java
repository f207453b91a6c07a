/*
 * Runs CAST-128 outside BouncyCastle's engine object. A private subclass of CAST5Engine reaches
 * the engine's protected subkeys and round functions. expandKey copies one key's 16 mask and 16
 * rotation subkeys out, and encryptBlock runs the rounds over those arrays on a shared instance
 * that never has a key set.
 */
package NorriTor;

import org.bouncycastle.crypto.engines.CAST5Engine;

/**
 * CAST-128 (RFC 2144): key schedule and block encryption, over BouncyCastle's S-boxes and round
 * functions.
 */
class CipherCore {
	private static final Rounds ROUNDS = new Rounds();

	/**
	 * Fills the 16 masking and 16 rotation subkeys from the key.
	 * @return the number of rounds: 12 for keys up to 80 bits, else 16
	 */
	static int expandKey(byte[] key, int[] maskKeys, byte[] rotateKeys) {
		// A new engine is made per call, because setKey stores the subkeys inside the engine.
		return new Rounds().expand(key, maskKeys, rotateKeys);
	}

	/**
	 * Encrypts the 8-byte block in place.
	 */
	static void encryptBlock(byte[] block, int[] maskKeys, byte[] rotateKeys, int rounds) {
		ROUNDS.encipher(block, maskKeys, rotateKeys, rounds);
	}

	private static class Rounds extends CAST5Engine {
		int expand(byte[] key, int[] maskKeys, byte[] rotateKeys) {
			setKey(key);
			for (int i = 0; i < 16; i++) {
				// The engine numbers subkeys from 1, so index i + 1 fills slot i.
				maskKeys[i] = _Km[i + 1];
				rotateKeys[i] = (byte) _Kr[i + 1];
			}
			// 10 bytes is 80 bits: a 10-byte key gives 12 rounds, an 11-byte key 16.
			return key.length <= 10 ? RED_ROUNDS : MAX_ROUNDS;
		}

		void encipher(byte[] block, int[] maskKeys, byte[] rotateKeys, int rounds) {
			int left = BytesTo32bits(block, 0);
			int right = BytesTo32bits(block, 4);
			for (int i = 0; i < rounds; i++) {
				// The round functions cycle F1, F2, F3, so rounds 0, 3, 6 and so on use F1.
				int f = i % 3 == 0 ? F1(right, maskKeys[i], rotateKeys[i])
						: i % 3 == 1 ? F2(right, maskKeys[i], rotateKeys[i]) : F3(right, maskKeys[i], rotateKeys[i]);
				int next = left ^ f;
				left = right;
				right = next;
			}
			// The halves are written swapped, which undoes the exchange of the last round as the
			// Feistel output requires.
			Bits32ToBytes(right, block, 0);
			Bits32ToBytes(left, block, 4);
		}
	}
}
