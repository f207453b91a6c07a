/*
 * An item exposes one operation, reading an attribute's value by its name.
 */
package NorriTor;

/**
 * A named item whose attributes are read by name.
 */
public interface Item {
	String getAttribute(String name);
}
