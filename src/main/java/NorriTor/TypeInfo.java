/*
 * A plain holder for one TYPE_INFO; length is a long, wide enough for unsigned four-byte lengths.
 */
package NorriTor;

/**
 * A TYPE_INFO: the data type, its length, precision and scale, and its collation.
 */
public class TypeInfo {

	public byte type;
	public long length;
	public short precision;
	public short scale;
	public Collation collation;
}
