/*
 * Turns a five-byte collation value into a Collation whose charset is found in a fixed order: the
 * UTF-8 flag first, then the SQL sort-id ranges, then the primary language of the LCID, and 1252
 * if none of these decides. fromValue unpacks the LCID from the upper bytes and takes the sort id
 * from the lowest byte before codePage walks the two tables.
 */
package NorriTor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Makes a Collation from its five bytes: UTF-8 when its flags have fUTF8 (0x0400), or else the code page
 * follows the SQL sort id, or else the LCID's language.
 */
public class CollationFactory {

	/** Ranges of SQL sort ids and their code page. */
	private static final int[][] SORT_IDS = {{30, 35, 437}, {40, 49, 850}, {50, 54, 1252}, {55, 61, 850},
			{71, 75, 1252}, {80, 98, 1250}, {104, 108, 1251}, {112, 124, 1253}, {128, 130, 1254}, {136, 138, 1255},
			{144, 146, 1256}, {152, 160, 1257}, {183, 186, 1252}};

	/** Code pages, each followed by the primary language ids that use it; other languages use 1252. */
	private static final int[][] LANGUAGES = {{1256, 0x01, 0x20, 0x29}, {1251, 0x02, 0x19, 0x22, 0x23, 0x2f, 0x3f, 0x44},
			{1250, 0x05, 0x0e, 0x15, 0x18, 0x1a, 0x1b, 0x1c, 0x24}, {1253, 0x08}, {1255, 0x0d}, {932, 0x11}, {949, 0x12},
			{874, 0x1e}, {1254, 0x1f}, {1257, 0x25, 0x26, 0x27}, {1258, 0x2a}};

	public static Collation fromValue(long value) {
		// The LCID is built from three parts. The byte at bits 32-39 is its low byte, bits 24-31
		// its second byte, and the low nibble of bits 16-23 is bits 16-19. Example: 0x0904D00034
		// gives lcid 0x0409 and sort id 0x34 (52), which falls in the 50-54 range and gives
		// Cp1252.
		int lcid = (int) (value >>> 32 & 0xff | (value >>> 24 & 0xff) << 8 | (value >>> 16 & 0x0f) << 16);
		return new Collation(value, (value & 0x0400) != 0 ? StandardCharsets.UTF_8 : codePage(lcid, (int) (value & 0xff)));
	}

	private static Charset codePage(int lcid, int sortId) {
		int cp = 1252;
		// A matching sort-id range returns at once, so the LCID is consulted only when no range
		// holds the sort id.
		for (int[] r : SORT_IDS)
			if (sortId >= r[0] && sortId <= r[1])
				return charset(r[2]);
		// Primary language 0x04 picks 936 for LCIDs 0x0804 and 0x1004 and 950 for any other. No
		// LANGUAGES row lists 0x04, so the loop below leaves that choice alone.
		if ((lcid & 0x3ff) == 0x04)
			cp = lcid == 0x0804 || lcid == 0x1004 ? 936 : 950;
		// The loop compares each row against the primary language id (lcid & 0x3ff) and keeps
		// going after a match.
		for (int[] l : LANGUAGES)
			for (int i = 1; i < l.length; i++)
				if (l[i] == (lcid & 0x3ff))
					cp = l[0];
		return charset(cp);
	}

	private static Charset charset(int cp) {
		// 874 and the 901-999 code pages get MS names (874 gives MS874), and all others get Cp
		// names (1252 gives Cp1252). Charset.forName throws if the JVM has no charset of that
		// name.
		return Charset.forName((cp == 874 || cp > 900 && cp < 1000 ? "MS" : "Cp") + cp);
	}
}
