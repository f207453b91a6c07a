/*
 * Turns column names, java.sql.Types codes and row arrays into an in-memory, scrollable result
 * that callers use as a java.sql.ResultSet. create fills a CachedRowSet row by row, then hands it
 * to JdbcAdapter together with this object. sqlType picks the type code for a data type name of
 * the schemas. next keeps the cursor from being moved once it is past the end.
 */
package NorriTor;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * The rows of a result, held in a CachedRowSet that serves the ResultSet methods; isClosed and
 * getStatement are answered here, where the row set's own do not answer.
 */
public class GpResultSet {

	private final Statement statement;
	private final CachedRowSet rows;
	/**
	 * Set only by close; isClosed reports this flag, not the row set's state.
	 */
	private boolean closed;

	private GpResultSet(Statement statement, CachedRowSet rows) {
		this.statement = statement;
		this.rows = rows;
	}

	/** A result of the given columns (names and java.sql.Types) and rows. */
	public static ResultSet create(Statement statement, String[] names, int[] types, List<Object[]> values) throws SQLException {
		RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
		// names and types are parallel arrays, so types and every row need at least names.length
		// entries.
		meta.setColumnCount(names.length);
		for (int i = 1; i <= names.length; i++) {
			meta.setColumnName(i, names[i - 1]);
			meta.setColumnLabel(i, names[i - 1]);
			meta.setColumnType(i, types[i - 1]);
			meta.setNullable(i, java.sql.ResultSetMetaData.columnNullable);
		}
		CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
		rows.setMetaData(meta);
		for (Object[] row : values) {
			// Each value array becomes one row, filled column by column in the insert row and then
			// inserted.
			rows.moveToInsertRow();
			for (int i = 1; i <= names.length; i++)
				rows.updateObject(i, row[i - 1]);
			rows.insertRow();
			rows.moveToCurrentRow();
			// insertRow places the new row after the current one. Moving to the last row first
			// keeps the rows in the order of values.
			rows.last();
		}
		// Leaves the cursor before row 1, so the caller's first next() reads it. With no values
		// the set stays empty.
		rows.beforeFirst();
		return JdbcAdapter.wrap(ResultSet.class, new GpResultSet(statement, rows), rows);
	}

	/** The java.sql.Types of a data type name of the schemas. */
	public static int sqlType(String dataType) {
		Class type = MappingUtils.toJavaClass(dataType);
		// Parallel to the types array below, and matched by class identity. The primitive long and
		// double classes match the second and third entries, but the boxed Long and Double do not.
		Class[] classes = {Integer.class, Long.TYPE, Double.TYPE, BigDecimal.class, Boolean.class, Byte.class, Date.class, Time.class, Timestamp.class};
		int[] types = {Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.DECIMAL, Types.BOOLEAN, Types.TINYINT, Types.DATE, Types.TIME, Types.TIMESTAMP};
		for (int i = 0; i < classes.length; i++) {
			if (classes[i] == type)
				return types[i];
		}
		// Any other class, or a null one, is reported as VARCHAR.
		return Types.VARCHAR;
	}

	/** False past the last row, however often it is asked. */
	public boolean next() throws SQLException {
		// An empty set answers false without touching the cursor. Once the cursor is after the
		// last row, rows.next is never called again.
		return rows.size() > 0 && !rows.isAfterLast() && rows.next();
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() throws SQLException {
		closed = true;
		// The flag is set first, so isClosed is true even if the row set fails to close.
		rows.close();
	}

	public Statement getStatement() {
		return statement;
	}
}
