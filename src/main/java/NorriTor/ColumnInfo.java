/*
 * One temp-table column. The name, data type and size are fixed when it is built, and the SQL type
 * is filled in afterwards through setSqlType, so getSqlType returns null until then.
 */
package NorriTor;

/**
 * A column of a temp table: its name, data type and size, and the SQL type it is created with.
 */
public class ColumnInfo {
	private final String name;
	private final String dataType;
	private final int size;
	private String sqlType;

	public ColumnInfo(String name, String dataType, int size) {
		this.name = name;
		this.dataType = dataType;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public String getDataType() {
		return dataType;
	}

	public int getSize() {
		return size;
	}

	/** The SQL type, or null until it is set. */
	public String getSqlType() {
		return sqlType;
	}

	public void setSqlType(String sqlType) {
		this.sqlType = sqlType;
	}
}
