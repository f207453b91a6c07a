package NorriTor;

/**
 * String, number and codec helpers shared by the provider's parts.
 */
public class CodecUtil {
}
