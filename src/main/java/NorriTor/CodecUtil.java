/*
 * Static helpers for text, numbers, XML escaping, base64 and connection values. None keeps state,
 * and the number and boolean parsers return a default instead of throwing.
 */
package NorriTor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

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
			// Trimming lets " 42 " parse. null, "4.2" and values beyond the int range all fall
			// back to def through the caught RuntimeException.
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** s as a double, or def when it is not one. */
	public static double toDouble(String s, double def) {
		try {
			// "1e3" gives 1000.0; null and unparsable text give def.
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** v in plain digits without trailing zeros, e.g. 12.5 or 4. */
	public static String formatNumber(double v) {
		// valueOf goes through the shortest decimal form of the double: 12.50 gives 12.5, and
		// 100.0 gives 100 rather than 1E+2 because of toPlainString.
		return java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
	}

	/** The script name of a function object: its class name less a Function/Formatter suffix, lower-cased. */
	public static String sourceName(Object o) {
		// UpperFunction gives upper and DateFormatter gives date; a suffix is removed only at the
		// very end of the name.
		return o.getClass().getSimpleName().replaceFirst("(Function|Formatter)$", "").toLowerCase();
	}

	/** Splits at each literal separator; empty fields are kept. */
	public static String[] split(String value, String separator) {
		ArrayList<String> parts = new ArrayList<>();
		int from = 0;
		// "a,,b" split at "," gives a, an empty part and b. A value without the separator comes
		// back as the only part.
		for (int at; (at = value.indexOf(separator, from)) >= 0; from = at + separator.length())
			parts.add(value.substring(from, at));
		parts.add(value.substring(from));
		return parts.toArray(new String[0]);
	}

	/** The message of an error, or its class name when it has none. */
	public static String getErrorMessage(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	/** The port given in a context input, or the default port of the scheme ("http" 80, "https" 443). */
	public static int getPort(HttpContext context, String name, String scheme) throws ProviderException {
		// A missing or non-numeric input falls back to the scheme's default: HTTPS in any case
		// gives 443, and any other scheme, null included, gives 80.
		return toInt(context.getInput(name), "https".equalsIgnoreCase(scheme) ? 443 : 80);
	}

	/** Copies every value of source into target; a value target already holds is replaced only when overwrite is set. */
	public static void copyConnectionInfo(ColumnDefinition source, ColumnDefinition target, boolean overwrite) throws ProviderException {
		for (String name : source.getNames()) {
			// A null from getValue counts as no value, so a name that is null in target is always
			// overwritten.
			if (overwrite || target.getValue(name) == null)
				target.setValue(name, source.getValue(name));
		}
	}

	public static byte[] decodeBase64(String value) {
		// The MIME decoder skips line breaks and any other characters outside the base64 alphabet.
		return Base64.getMimeDecoder().decode(value);
	}

	public static String encodeBase64(byte[] data) {
		// No line breaks are inserted, unlike the MIME form that decodeBase64 reads.
		return Base64.getEncoder().encodeToString(data);
	}

	/** The UTF-8 bytes of a string. */
	public static byte[] toBytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	/** The string in UTF-8 bytes. */
	public static String bytesToString(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/** Escapes the characters XML text and attribute values cannot hold as they are. */
	public static String escapeXml(String value) {
		// & is replaced first, so the & of the entities added after it is not escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** Replaces XML entity and character references with the characters they stand for. */
	public static String normalizeText(String value) {
		StringBuilder text = new StringBuilder();
		int from = 0;
		// Works in one pass, and replaced text is not rescanned, so "&amp;lt;" gives "&lt;".
		for (int amp; (amp = value.indexOf('&', from)) >= 0; ) {
			int semi = value.indexOf(';', amp);
			// An & with no ; after it ends the scan, and the rest of the text is copied as it is.
			if (semi < 0)
				break;
			String name = value.substring(amp + 1, semi);
			text.append(value, from, amp);
			// A number after #x is read as hex and one after # as decimal; a malformed number
			// throws NumberFormatException. Unknown names such as &nbsp; are kept with their & and
			// ;.
			if (name.startsWith("#x"))
				text.appendCodePoint(Integer.parseInt(name.substring(2), 16));
			else if (name.startsWith("#"))
				text.appendCodePoint(Integer.parseInt(name.substring(1)));
			else
				text.append("lt".equals(name) ? "<" : "gt".equals(name) ? ">" : "amp".equals(name) ? "&"
						: "quot".equals(name) ? "\"" : "apos".equals(name) ? "'" : "&" + name + ";");
			from = semi + 1;
		}
		return text.append(value.substring(from)).toString();
	}

	/** s without leading and trailing white space; null stays null. */
	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** A column name as records hold it: trimmed, without the [ ] that quote it in SQL. */
	public static String normalizeName(String name) {
		name = name.trim();
		// "[a]]b]" gives a]b, since a doubled ] inside the brackets is the SQL escape for ]. "[]"
		// gives an empty name, and a lone "[" is left alone.
		return name.length() > 1 && name.startsWith("[") && name.endsWith("]") ? name.substring(1, name.length() - 1).replace("]]", "]") : name;
	}

	/** Splits at each separator, trimming the parts when trim is set; empty parts are dropped. */
	public static String[] split(String value, boolean trim, char separator) {
		ArrayList<String> parts = new ArrayList<>();
		// " a , ,b" with trim gives a and b; without trim it gives " a ", " " and b.
		for (String part : split(value, String.valueOf(separator))) {
			if (trim)
				part = part.trim();
			if (part.length() > 0)
				parts.add(part);
		}
		return parts.toArray(new String[0]);
	}

	/** true or false as written (any case), or def for anything else. */
	public static boolean toBoolean(String s, boolean def) {
		String v = s == null ? "" : s.trim();
		// With def false, only "true" gives true; with def true, anything but "false" does, null
		// included.
		return v.equalsIgnoreCase("true") || def && !v.equalsIgnoreCase("false");
	}

	/** s, or def when s is null or empty. */
	public static String valueOrDefault(String s, String def) {
		return isNullOrEmpty(s) ? def : s;
	}

	/** Replaces each {n} with args[n] in one pass; any other text, braces and quotes included, stays as it is. */
	public static String format(String pattern, String[] args) {
		StringBuilder out = new StringBuilder();
		int from = 0;
		for (int open; (open = pattern.indexOf('{', from)) >= 0; ) {
			int close = pattern.indexOf('}', open);
			String number = close < 0 ? "" : pattern.substring(open + 1, close);
			// "{0} of {1}" with 3 and 5 gives "3 of 5". {2} with two arguments, {x} and an
			// unclosed { are copied as text, and inserted arguments are not rescanned. Allowing at
			// most nine digits keeps parseInt from overflowing.
			if (number.matches("\\d{1,9}") && Integer.parseInt(number) < args.length) {
				out.append(pattern, from, open).append(args[Integer.parseInt(number)]);
				from = close + 1;
			} else {
				// Only the { is consumed, so a later { inside the same braces can still match:
				// "{{0}" with 3 gives "{3".
				out.append(pattern, from, open + 1);
				from = open + 1;
			}
		}
		return out.append(pattern.substring(from)).toString();
	}

	/** The string in bytes of the named charset. */
	public static String newString(byte[] data, String charset) {
		// An unknown charset name throws, and bytes that are not valid in the charset become
		// replacement characters.
		return new String(data, java.nio.charset.Charset.forName(charset));
	}
}
