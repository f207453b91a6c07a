/*
 * Picks a column type for the temp database from a data type name, by way of the Java class
 * MappingUtils gives for it.
 */
package NorriTor;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/**
 * Gives the SQL column type of a data type in the temp database.
 */
public class SqlTypeMapper {

	/** The two names say which database the types are for; the one temp database here takes the same types for all. */
	public SqlTypeMapper(String provider, String version) {
	}

	/** VARCHAR(size) for text (VARCHAR when the size is not given), otherwise the type of the data type's Java class. */
	public String mapType(String dataType, int size) {
		// A missing data type counts as string: mapType(null, 50) gives VARCHAR(50), and
		// mapType(null, 0) gives plain VARCHAR.
		Class type = MappingUtils.toJavaClass(CodecUtil.isNullOrEmpty(dataType) ? "string" : dataType);
		if (type == String.class)
			return size > 0 ? "VARCHAR(" + size + ")" : "VARCHAR";
		// Any class not named in this chain falls back to VARCHAR.
		return type == Byte.class ? "TINYINT" : type == Boolean.class ? "BIT" : type == Integer.class ? "INT"
				: type == Long.TYPE ? "BIGINT" : type == Double.TYPE ? "DOUBLE" : type == BigDecimal.class ? "DECIMAL"
				: type == Date.class ? "DATE" : type == Time.class ? "TIME" : "VARCHAR";
	}
}
