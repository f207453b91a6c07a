/*
 * Answers a metadata value as a string by its name.
 */
package NorriTor;

/**
 * A set of named metadata values.
 */
public interface MetadataSet {
	String getString(String name);
}
