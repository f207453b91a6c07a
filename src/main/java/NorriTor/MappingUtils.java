package NorriTor;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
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
				if (mapping.name.equalsIgnoreCase(name))
					return mapping;
			}
		}
		return null;
	}
}
