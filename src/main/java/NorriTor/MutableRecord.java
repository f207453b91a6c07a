package NorriTor;

/**
 * A record whose fields can be read one by one through its entry.
 */
public interface MutableRecord {

	RowEntry getEntry();
}
