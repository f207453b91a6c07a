/*
 * Answers JDBC metadata calls from the shipped schemas: getTables filters the table list from
 * SchemaLoader, and getColumns runs TableColumnsAction through the connector for each matching
 * table and fills rows in the standard JDBC column order. Both build their result sets with
 * GpResultSet from lists of Object arrays plus a parallel array of SQL types. Name filters are
 * LIKE patterns matched without regard to case. The remaining methods give fixed answers: no
 * transactions, double-quoted identifiers and no advertised keywords or functions.
 */
package NorriTor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * What a Dynamics GP connection tells of itself: its tables and their columns, and the names and
 * the few features a JDBC client asks for.
 */
public class GpMetaData {

	/**
	 * Column names of the standard getTables result in JDBC's order; each row built below has one
	 * value per name.
	 */
	private static final String[] TABLE_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM",
			"TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"};
	/**
	 * The 24 columns of the standard getColumns result in JDBC's order.
	 */
	private static final String[] COLUMN_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
			"COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE",
			"SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE",
			"SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"};

	private final ConnectorBase connector;

	GpMetaData(ConnectorBase connector) {
		this.connector = connector;
	}

	/** The shipped tables whose names match the pattern (% and _ as in LIKE; null matches all), of type TABLE. */
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		// The type filter is exact and case-sensitive: only null or a list containing TABLE
		// returns rows, and any other filter gives an empty result with these columns.
		if (types == null || Arrays.asList(types).contains("TABLE")) {
			for (String table : tables(tableNamePattern))
				rows.add(new Object[] {null, null, table, "TABLE", null, null, null, null, null, null});
		}
		return GpResultSet.create(null, TABLE_COLUMNS, types(TABLE_COLUMNS.length), rows);
	}

	/** The columns of the matching tables, as TableColumnsAction lists them. */
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			for (String table : tables(tableNamePattern)) {
				ColumnDefinition params = new ColumnDefinition();
				// The connector's id tells the action which connection to use, and query:table
				// names the table to list.
				params.setValue(DbConnection.CONNECTION_ID, connector.getId());
				params.setValue("query:table", table);
				int position = 0;
				for (ColumnDefinition column : connector.invoke(new TableColumnsAction(), params, new ColumnDefinition())) {
					String name = column.getValue("columnname"), type = column.getValue("datatype");
					// Counted before the name filter, so ORDINAL_POSITION stays the column's place
					// in the table even when other columns are filtered out.
					position++;
					if (matches(columnNamePattern, name))
						rows.add(new Object[] {null, null, table, name, GpResultSet.sqlType(type), type, size(column.getValue("column_size")), null, null, null,
								DatabaseMetaData.columnNullable, null, null, null, null, null, position, "YES", null, null, null, null, "NO", "NO"});
				}
			}
		} catch (ProviderException e) {
			throw new SQLException(e.getMessage(), e);
		}
		// Indexes 4, 6, 10 and 16 are DATA_TYPE, COLUMN_SIZE, NULLABLE and ORDINAL_POSITION, and
		// all the others are VARCHAR.
		return GpResultSet.create(null, COLUMN_COLUMNS, types(COLUMN_COLUMNS.length, 4, 6, 10, 16), rows);
	}

	/** Text columns, but for the INTEGER ones at the given indexes. */
	private static int[] types(int count, int... integers) {
		int[] types = new int[count];
		Arrays.fill(types, Types.VARCHAR);
		for (int i : integers)
			types[i] = Types.INTEGER;
		return types;
	}

	private static Integer size(String value) {
		// A missing size gives null, and a non-numeric one throws NumberFormatException.
		return value == null ? null : Integer.valueOf(value);
	}

	private static List<String> tables(String pattern) throws SQLException {
		List<String> tables = new ArrayList<String>();
		try {
			for (String table : SchemaLoader.getTables()) {
				if (matches(pattern, table))
					tables.add(table);
			}
		} catch (Exception e) {
			// Any failure reading the shipped table list is reported as an SQLException with the
			// same message.
			throw new SQLException(e.getMessage(), e);
		}
		return tables;
	}

	/** Whether a name matches a LIKE pattern, in any case; null matches all. */
	private static boolean matches(String pattern, String name) {
		// Both sides are lower-cased and the pattern is quoted, then % becomes .* and _ becomes
		// any one character outside the quoting: GL% gives \Qgl\E.*\Q\E, which matches gl00100.
		// Other regex characters stay literal, and the whole name must match.
		return pattern == null || name.toLowerCase().matches(Pattern.quote(pattern.toLowerCase()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
	}

	public Connection getConnection() {
		return connector.getConnection();
	}

	public String getDatabaseProductName() {
		return "Dynamics GP";
	}

	public String getDatabaseProductVersion() {
		return "2015";
	}

	public String getDriverName() {
		return "Acme JDBC Driver for Dynamics GP 2015";
	}

	public String getDriverVersion() {
		return "15.0.5815.0";
	}

	public int getDefaultTransactionIsolation() {
		// No transactions are supported, and supportsTransactionIsolationLevel agrees by accepting
		// only TRANSACTION_NONE.
		return Connection.TRANSACTION_NONE;
	}

	public boolean supportsTransactionIsolationLevel(int level) {
		return level == Connection.TRANSACTION_NONE;
	}

	public String getIdentifierQuoteString() {
		return "\"";
	}

	public String getExtraNameCharacters() {
		return "";
	}

	public boolean storesLowerCaseIdentifiers() {
		return false;
	}

	public boolean storesUpperCaseIdentifiers() {
		return false;
	}

	public String getSQLKeywords() {
		return "";
	}

	public String getNumericFunctions() {
		return "";
	}

	public String getStringFunctions() {
		return "";
	}

	public String getSystemFunctions() {
		return "";
	}

	public String getTimeDateFunctions() {
		return "";
	}
}
