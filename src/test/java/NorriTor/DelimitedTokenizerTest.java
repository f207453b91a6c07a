/*
 * Checks DelimitedTokenizer by draining it with hasMoreTokens and nextToken after each setTokens,
 * in both delimiter modes and with no delimiter set.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DelimitedTokenizerTest {

	private static List<String> tokens(DelimitedTokenizer t) {
		List<String> out = new ArrayList<>();
		while (t.hasMoreTokens())
			out.add(t.nextToken());
		return out;
	}

	@Test
	void splitsWithAndWithoutReturnedDelimiters() {
		DelimitedTokenizer t = new DelimitedTokenizer();
		t.setTokens("a,,b;c", ",;");
		// In the default mode, adjacent delimiters produce no empty token, and nextToken past the
		// end returns "" instead of throwing.
		assertEquals(List.of("a", "b", "c"), tokens(t));
		assertEquals("", t.nextToken());
		t.setReturnDelims(false);
		t.setTokens("a,,b", ",");
		// With setReturnDelims(false), the empty field between the two commas is kept.
		assertEquals(List.of("a", "", "b"), tokens(t));
		// A null delimiter set returns the whole string as a single token.
		t.setTokens("a,b", null);
		assertEquals(List.of("a,b"), tokens(t));
		t.clear();
		t.setTokens("x y\tz", " \t");
		assertEquals(List.of("x", "y", "z"), tokens(t));
	}
}
