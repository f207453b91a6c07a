/*
 * Decodes DEFLATE symbols through HuffmanTree and BitReader: first literals from a fixed-tree
 * block made by the JDK Deflater, then hand-packed codes up to 15 bits long. Code lengths that do
 * not form a complete code must be refused.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

/** DEFLATE symbol decoding with the fixed trees, long codes, and rejected code lengths. */
class HuffmanTreeTest {

	@Test
	void decodesFixedBlockFromJdkDeflater() {
		// nowrap true gives raw DEFLATE with no zlib header, so the block header starts at bit 0.
		Deflater d = new Deflater(1, true);
		d.setInput("Hi, Huffman!".getBytes(StandardCharsets.US_ASCII));
		d.finish();
		byte[] buf = new byte[64];
		byte[] block = java.util.Arrays.copyOf(buf, d.deflate(buf));
		assertEquals(3, block[0] & 7); // BFINAL=1, BTYPE=01 (fixed trees)
		BitReader in = new BitReader(block);
		// The 3 header bits are skipped, and literals are decoded until end-of-block symbol 256.
		in.dropBits(3);
		HuffmanTree lit = HuffmanTree.fixedLiteralTree();
		StringBuilder sb = new StringBuilder();
		int sym;
		while ((sym = lit.decodeSymbol(in)) != 256)
			sb.append((char) sym);
		assertEquals("Hi, Huffman!", sb.toString());
		assertNotNull(HuffmanTree.fixedDistanceTree());
		// Decoding from empty input returns -1.
		assertEquals(-1, lit.decodeSymbol(new BitReader(new byte[0])));
	}

	@Test
	void decodesCodesLongerThanNineBits() {
		// Lengths 1..15 and 15: symbol k < 15 is k one-bits then a zero, symbol 15 is 15 one-bits.
		byte[] lengths = new byte[16];
		for (int k = 0; k < 15; k++)
			lengths[k] = (byte) (k + 1);
		lengths[15] = 15;
		HuffmanTree tree = new HuffmanTree(lengths);
		int[] symbols = {11, 0, 15, 3, 14};
		StringBuilder bits = new StringBuilder();
		for (int s : symbols)
			bits.append(s == 15 ? "1".repeat(15) : "1".repeat(s) + "0");
		byte[] data = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++)
			if (bits.charAt(i) == '1')
				data[i >> 3] |= 1 << (i & 7);
		BitReader in = new BitReader(data);
		for (int s : symbols)
			assertEquals(s, tree.decodeSymbol(in));
	}

	@Test
	void rejectsLengthsThatDoNotAddUp() {
		// Three codes of length 2 fill only 3 × 1/4 = 3/4 of the code space, so the tree is
		// refused with code 101.
		ComponentException e = assertThrows(ComponentException.class, () -> new HuffmanTree(new byte[] {2, 2, 2}));
		assertEquals(101, e.getCode());
	}
}
