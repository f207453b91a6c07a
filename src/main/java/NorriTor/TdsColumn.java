/*
 * Plain holder for one column's user type, flags, type info and name.
 */
package NorriTor;

/**
 * One column of a COLMETADATA list.
 */
public class TdsColumn {

	public int userType;
	public short flags;
	public TypeInfo typeInfo;
	public String name;
}
