package NorriTor;

/**
 * Byte array helpers.
 */
public class ArrayUtil {

	/**
	 * The UTF-8 bytes of s.
	 */
	public static byte[] getBytes(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}
}
