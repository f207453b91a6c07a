/*
 * Holds a connection's URL, its application name and its settings keyed without regard to case.
 * initialize spreads the Other setting out into separate settings.
 */
package NorriTor;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of one connection, by name without regard to case: a name set again in another case
 * replaces the value and keeps the name as first set.
 */
public class ConnectionSettings {

	public String url;
	private final String appName;
	/**
	 * CASE_INSENSITIVE_ORDER makes "user" and "User" one key, and a later put keeps the stored
	 * key's first spelling.
	 */
	private final TreeMap<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public ConnectionSettings(String appName) {
		this.appName = appName;
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/** The value, or "" when the setting is not set. */
	public String getProperty(String name) {
		String value = properties.get(name);
		return value == null ? "" : value;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	/** Adds the name=value pairs of the Other setting as settings of their own. */
	public void initialize() throws Exception {
		// Each parsed value is trimmed, and it overwrites any existing setting whose name matches
		// in any case.
		Hashtable other = MappingUtils.parseProperties(getProperty("Other"));
		for (Object name : other.keySet())
			setProperty((String) name, ((String) other.get(name)).trim());
	}
}
