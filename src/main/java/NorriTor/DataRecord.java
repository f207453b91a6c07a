/*
 * Reads values by name and lists the names that match a pattern.
 */
package NorriTor;

import java.util.Vector;

/**
 * Read access to the named values of a record.
 */
public interface DataRecord {

	String getValue(String name) throws ProviderException;

	Vector<String> getNames(String pattern);
}
