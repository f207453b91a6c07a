package NorriTor;

import java.nio.charset.StandardCharsets;

/**
 * Byte array helpers.
 */
public class ArrayUtil {
	/** UTF-8 bytes of the text. */
	public static byte[] toBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
