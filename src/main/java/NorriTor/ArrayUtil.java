package NorriTor;

/**
 * Byte array helpers.
 */
public class ArrayUtil {
}
