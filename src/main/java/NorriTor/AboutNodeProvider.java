/*
 * Serves a read-only item named "_about" that answers a fixed set of keys about the running node:
 * node IDs from LicenseKeys, serial number and app paths from the AppContext settings, and EC2
 * instance data. forName returns a new provider carrying a node filter, getValue resolves keys one
 * at a time, and put discards writes.
 */
package NorriTor;

import java.util.Vector;

class AboutNodeProvider extends ItemBase {
	private AppContext context = null;
	
	public static final String ABOUT_NAME = "_about";
	
	public String nodeFilter = "*";
	
	/**
	 * The keys getValue answers; getAllowedKeys returns this same Vector rather than a copy, so
	 * callers get the live list.
	 */
	Vector allowedKeys = new Vector();

	public AboutNodeProvider(AppContext context) {
		itemName = ABOUT_NAME;
		this.context = context;

		allowedKeys.add("nodeid");
		allowedKeys.add("ec2nodeid");
		allowedKeys.add("ec2instanceid");
		allowedKeys.add("sno");
		allowedKeys.add("approot");
		allowedKeys.add("appbin");
		allowedKeys.add("env");
	}
	
	@Override
	public Item forName(String name, boolean ignoreStartingChar) {
		// Each lookup by name builds a new provider on the same context, with the requested name
		// stored as its nodeFilter.
		AboutNodeProvider provider = new AboutNodeProvider(context);
		provider.nodeFilter = name;
		return provider;
	}
	
	
	@Override
	public String getValue(String key, boolean ignoreStartingChar) {
		// Keys match case-insensitively and null settings become "", while a key outside the list
		// returns null so callers can tell an unsupported key from an empty value.
		if (key.equalsIgnoreCase("nodeid"))
			return LicenseKeys.LIC_GETNODEID() == null ? "" : LicenseKeys.LIC_GETNODEID();
		else if (key.equalsIgnoreCase("sno"))
			return context.settings.serialNumber == null ? "" : context.settings.serialNumber;
		else if (key.equalsIgnoreCase("approot"))
			return context.settings.appRoot == null ? "" : context.settings.appRoot;
		else if (key.equalsIgnoreCase("appbin"))
			return context.settings.appBin == null ? "" : context.settings.appBin;
		else if (key.equalsIgnoreCase("env"))
			return "jdbc";
		else if (key.equalsIgnoreCase("ec2nodeid")) {
			// ec2nodeid comes from passing the instance ID to LIC_GETNODEID; with no instance ID
			// the result is "" rather than a derived ID.
			String instanceid = Ec2Metadata.getInstanceId();
			
			if (CodecUtil.isNullOrEmpty(instanceid))
				return "";
			else
				return LicenseKeys.LIC_GETNODEID(instanceid);
		}
		else if (key.equalsIgnoreCase("ec2instanceid")) {
			return Ec2Metadata.getInstanceId();
		}
		else
			return null;
	}
	
	@Override
	public void put(String key, String value) {
	}


	@Override
	public Vector getAllowedKeys(String startsWith, boolean caseSensitive) {
		if (startsWith == null)
			startsWith = "*";

		return allowedKeys;
		
	}
}
