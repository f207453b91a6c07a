package NorriTor;

import java.util.Hashtable;

/**
 * Maps names and values between the driver's settings and the provider's types.
 */
public class MappingUtils {

	/**
	 * The name=value pairs of a connection string, split on ';' outside '...' or "..." quotes, with
	 * the quotes removed. Names are trimmed and lower case; values are kept as written. Empty pairs
	 * are skipped.
	 */
	public static Hashtable parseProperties(String text) {
		Hashtable<String, String> props = new Hashtable<String, String>();
		StringBuilder part = new StringBuilder();
		String name = null;
		char quote = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ';';
			if (quote != 0 && c == quote) {
				quote = 0;
			} else if (quote != 0 && i < text.length()) {
				part.append(c);
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '=' && name == null) {
				name = part.toString();
				part.setLength(0);
			} else if (c == ';') {
				String key = (name == null ? part.toString() : name).trim().toLowerCase();
				if (key.length() > 0)
					props.put(key, name == null ? "" : part.toString());
				name = null;
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		return props;
	}
}
