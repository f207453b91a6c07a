package NorriTor;

import java.nio.charset.StandardCharsets;

/**
 * Byte array helpers.
 */
public class ArrayUtil {

	/** The UTF-8 bytes of a string. */
	public static byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** UTF-8 bytes as a string. */
	public static String toText(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Base64 of the bytes, in lines of 76 characters when lineBreaks is set. */
	public static byte[] base64Encode(byte[] b, boolean lineBreaks) {
		return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(b);
	}
}
