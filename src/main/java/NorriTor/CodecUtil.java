package NorriTor;

/**
 * String, number and codec helpers shared by the provider's parts.
 */
public class CodecUtil {

	/** True when s is null or has no characters. */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** s as an int, or def when it is not one. */
	public static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** s as a double, or def when it is not one. */
	public static double toDouble(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** v in plain digits without trailing zeros, e.g. 12.5 or 4. */
	public static String formatNumber(double v) {
		return java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
	}

	/** The script name of a function object: its class name less a Function/Formatter suffix, lower-cased. */
	public static String sourceName(Object o) {
		return o.getClass().getSimpleName().replaceFirst("(Function|Formatter)$", "").toLowerCase();
	}
}
