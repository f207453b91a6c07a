/*
 * Feeds the same text through DotStuffingInputStream using one-byte reads and block reads of 3 and
 * 64 bytes. Every read size must give the same doubled output, and every read after the end must
 * keep returning -1.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** A '.' starting a line is doubled, whatever the size of the reads. */
class DotStuffingInputStreamTest {

	@Test
	void doublesLeadingDotsInOneByteAndBlockReads() throws Exception {
		// The input covers a dot at the start of the stream, a dot after LF, a dot after CRLF, an
		// already doubled dot that gains a third, a dot inside a line that is left alone, and a
		// last dot with no newline after it.
		String src = ".a\n.b\r\n..c\nx.y\n.";
		String want = "..a\n..b\r\n...c\nx.y\n..";
		// With size 3, lines split across reads, so the line-start state must carry over from one
		// read call to the next.
		for (int size : new int[] {1, 3, 64}) {
			InputStream in = new DotStuffingInputStream(new ByteArrayInputStream(src.getBytes(StandardCharsets.US_ASCII)));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[size];
			int n;
			while ((n = size == 1 ? in.read() : in.read(b, 0, size)) != -1) {
				if (size == 1)
					out.write(n);
				else
					out.write(b, 0, n);
			}
			assertEquals(want, out.toString(StandardCharsets.US_ASCII), "reads of " + size);
			assertEquals(-1, in.read(), "read after the end");
			assertEquals(-1, in.read(), "second read after the end");
		}
	}
}
