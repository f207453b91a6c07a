/*
 * Static helpers that map a data type name to a Java class, a marker name to its ValueMapping, and
 * a connection string to lower-case property names with their values.
 */
package NorriTor;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.List;

/**
 * Mappings between the provider's data types, values and settings.
 */
public class MappingUtils {

	/** The Java class of a data type name (any case); an unknown name is text. */
	public static Class toJavaClass(String dataType) {
		switch (dataType.toLowerCase()) {
		case "int": case "integer": return Integer.class;
		case "long": case "bigint": return Long.TYPE;
		case "double": case "float": return Double.TYPE;
		case "decimal": case "money": return BigDecimal.class;
		case "bool": case "boolean": case "bit": return Boolean.class;
		case "byte": case "tinyint": return Byte.class;
		case "date": return Date.class;
		case "time": return Time.class;
		case "datetime": case "timestamp": return Timestamp.class;
		default: return String.class;
		}
	}

	/** The value bound to the marker name (any case), or null when there is none or no list. */
	public static ValueMapping findMapping(List<ValueMapping> mappings, String name) {
		if (mappings != null) {
			for (ValueMapping mapping : mappings) {
				// The first match wins, and a null name matches nothing.
				if (mapping.name.equalsIgnoreCase(name))
					return mapping;
			}
		}
		return null;
	}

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
		// The loop runs one step past the end and reads a virtual ';' there, which stores the last
		// pair even without a trailing ';' or with an unclosed quote.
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
