/*
 * Checks that ResizableByteStream appends after the bytes not yet read and drops the part already
 * read once more than 64 KiB has gone.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Appending keeps unread bytes, and the read part is dropped after 64 KiB have been read. */
class ResizableByteStreamTest {

	@Test
	void appendsAfterUnreadBytesAndCompacts() throws Exception {
		ResizableByteStream s = new ResizableByteStream("abc".getBytes());
		assertEquals('a', s.read());
		// Offset 1 and length 2 append only XY, which land after the unread bc.
		s.append("-XY".getBytes(), 1, 2);
		byte[] b = new byte[8];
		assertEquals(4, s.read(b));
		assertEquals("bcXY", new String(b, 0, 4));
		assertEquals(-1, s.read());
		assertEquals(-1, s.read(b));

		byte[] big = new byte[70000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) i;
		s = new ResizableByteStream(big);
		// A null destination skips the bytes and still returns the count.
		assertEquals(65537, s.read(null, 0, 65537));
		assertEquals(65537 & 0xff, s.read());
		// Reading past 64 KiB dropped the read part: 70000 - 65537 = 4463 bytes remain, and the
		// single byte read afterwards is still among them.
		assertEquals(4463, s.buffer.length);
		s.append(new byte[] {7}, 0, 1);
		assertEquals(4462, s.read(null, 0, 4462));
		assertEquals(7, s.read());
	}
}
