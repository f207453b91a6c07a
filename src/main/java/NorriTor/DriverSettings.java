/*
 * One shared settings object whose values are read from system properties on each call, so a
 * property set later takes effect at once.
 */
package NorriTor;

/**
 * The settings of the whole driver: one object for the JVM. A named value is the JVM's system
 * property of that name ("" when there is none); the application's serial number and folders are
 * null while not known.
 */
public class DriverSettings {
	public static final DriverSettings global = new DriverSettings();

	public String serialNumber;
	public String appRoot;
	public String appBin;

	public String getValue(String name) {
		return System.getProperty(name, "");
	}

	/** The value as a boolean ("true" in any case), or def when it is not set. */
	public boolean getBoolean(String name, boolean def) {
		String value = getValue(name).trim();
		// Trimmed first: "TRUE" gives true, "yes" gives false, and a blank value gives def.
		return value.length() == 0 ? def : value.equalsIgnoreCase("true");
	}
}
