/*
 * Bit reversal for Huffman codes, which DEFLATE stores first bit first.
 */
package NorriTor;

/**
 * Bit helpers of the Huffman tables.
 */
class BitUtil {
	/**
	 * Reverses the low 16 bits of v.
	 */
	static int reverse(int v) {
		// For example, 1 gives 0x8000. A code of len bits is reversed by taking this result
		// shifted right by 16 - len.
		return Integer.reverse(v) >>> 16;
	}
}
