/*
 * Pairs the raw collation value with the charset its text is in, and decodes a slice of a byte
 * array into a string with that charset.
 */
package NorriTor;

import java.nio.charset.Charset;

/**
 * A TDS COLLATION (LCID, flags, version and sort id as its five bytes) and the code page of its
 * single-byte and multi-byte text.
 */
public class Collation {

	private final long value;
	public final Charset charset;

	public Collation(long value, Charset charset) {
		this.value = value;
		this.charset = charset;
	}

	/** The five bytes, first byte highest. */
	public long toValue() {
		return value;
	}

	public String decode(byte[] data, int offset, int length) {
		return new String(data, offset, length, charset);
	}
}
