package NorriTor;

import java.util.List;

/**
 * Lookups of parameter values.
 */
public class MappingUtils {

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
