/*
 * Abstract base for items that look up values by key; getAttribute reads a value through getValue
 * with ignoreStartingChar false, so subclasses only implement the abstract lookups.
 */
package NorriTor;

import java.util.Vector;

/**
 * Base of the items that answer values by key.
 */
public abstract class ItemBase implements Item {
	protected String itemName;

	/** The item of that name, on the same context. */
	public abstract Item forName(String name, boolean ignoreStartingChar);

	public abstract String getValue(String key, boolean ignoreStartingChar);

	public abstract void put(String key, String value);

	/** The keys the item answers. */
	public abstract Vector getAllowedKeys(String startsWith, boolean caseSensitive);

	public String getAttribute(String name) {
		return getValue(name, false);
	}
}
