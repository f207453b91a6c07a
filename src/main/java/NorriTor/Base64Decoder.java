/*
 * Decodes base64 that arrives in pieces. decode filters each piece into pending, decodes only
 * whole groups of four and keeps the remainder for the next call, so one instance must see a
 * stream's pieces in order.
 */
package NorriTor;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Decodes base64.  decode takes the text in pieces: line breaks and other bytes outside the
 * alphabet are dropped, and an incomplete group of four is kept for the next piece.
 */
public class Base64Decoder {
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public byte[] decode(byte[] data, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			int c = data[i];
			// Bytes are signed, so non-ASCII bytes are negative and fail this test, as spaces and
			// line breaks do.
			if (Character.isLetterOrDigit(c) || c == '+' || c == '/' || c == '=')
				pending.write(c);
		}
		byte[] text = pending.toByteArray();
		// Six valid characters decode the first four into three bytes and leave two waiting.
		int whole = text.length - text.length % 4;
		pending.reset();
		pending.write(text, whole, text.length - whole);
		return Base64.getDecoder().decode(java.util.Arrays.copyOf(text, whole));
	}

	/** Decodes base64 text with line breaks. */
	public byte[] decodeBuffer(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	/** A DER body as it is; a body in base64 text decoded. */
	static byte[] derOrBase64(byte[] body) {
		// 0x30 is the DER SEQUENCE tag, so a body that starts with it is taken as binary.
		return body.length > 0 && body[0] == 0x30 ? body : Base64.getMimeDecoder().decode(body);
	}
}
