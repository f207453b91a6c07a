/*
 * Looks up a single field value by name, and may fail with a ProviderException.
 */
package NorriTor;

/**
 * The fields of a record, read by name.
 */
public interface RowEntry {

	String getField(String name) throws ProviderException;
}
