/*
 * A record whose values can be set by name and read through its RowEntry.
 */
package NorriTor;

/**
 * A record whose values may be changed once it is made, and read one by one through its entry.
 */
public interface MutableRecord {

	void setWritable(boolean writable);

	void setValue(String name, String value);

	RowEntry getEntry();
}
