package NorriTor;

/**
 * A record whose values may be changed once it is made.
 */
public interface MutableRecord {

	void setWritable(boolean writable);

	void setValue(String name, String value);
}
