/*
 * Serves both JDBC Statement and PreparedStatement through a proxy built by JdbcAdapter; callers
 * get that proxy from the statement field. Each execute parses the SQL and picks the operation for
 * SELECT, INSERT, UPDATE or DELETE. It runs that operation through the connector with the table's
 * settings and the WHERE values. It then keeps either a result set or an update count until the
 * next execute or getMoreResults. Bound ? values stay in parameters across executions until they
 * are replaced or cleared.
 */
package NorriTor;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A statement on a Dynamics GP connection: it parses the SQL and runs the GP operation of its kind.
 * A prepared one keeps its SQL and hands the values bound to its ? markers to the operation.
 */
public class GpStatement {

	private final ConnectorBase connector;
	/**
	 * The proxy handed to callers; it is also recorded as the owning statement of each result set.
	 */
	final Statement statement;
	private ResultSet resultSet;
	/**
	 * -1 is the JDBC value for no update count; every execute resets it before running.
	 */
	private int updateCount = -1;
	private boolean closed;
	private final String sql;
	/**
	 * Shared by every run of a prepared statement. Each run takes its own copy, so binding during
	 * a run does not change the values that run sees.
	 */
	private final List<ValueMapping> parameters = new ArrayList<ValueMapping>();

	GpStatement(ConnectorBase connector) {
		this(connector, null);
	}

	/** A PreparedStatement of sql, or a plain Statement when sql is null. */
	GpStatement(ConnectorBase connector, String sql) {
		this.connector = connector;
		this.sql = sql;
		this.statement = sql == null ? JdbcAdapter.wrap(Statement.class, this) : JdbcAdapter.wrap(PreparedStatement.class, this);
	}

	/** Runs the statement; true when it gives a result set, false when an update count. */
	public boolean execute(String sql) throws SQLException {
		// A closed statement is refused before the connector is checked.
		if (closed)
			throw new SQLException("The statement is closed.");
		connector.checkOpen();
		// Both are cleared before parsing, so a failed run leaves no result from the run before
		// it.
		resultSet = null;
		updateCount = -1;
		SqlStatement st = SqlStatement.parseText(sql);
		// A parse error is raised with its message, and the parser's error is kept as the cause.
		if (st.getError() != null)
			throw new SQLException(st.getError().getMessage(), st.getError());
		ColumnConsumer op;
		switch (st.getType()) {
		case SELECT: op = new GpSelectOperation(); break;
		case INSERT: op = new InsertLinesAction(); break;
		case UPDATE: op = new UpdateLineItem(); break;
		case DELETE: op = new SalesLineDeleter(); break;
		default: throw new SQLFeatureNotSupportedException("The statement " + st.getType() + " is not supported.");
		}
		try {
			// The inputs are the table's settings and the WHERE's column = value pairs; the
			// "_query" node builds the rest from the statement when an operation reads it.
			List<ColumnDefinition> columns = SchemaLoader.getColumns(st.parsedAlias.tableName, false);
			ColumnDefinition inputs = SchemaLoader.getTable(st.parsedAlias.tableName);
			QueryNode query = new QueryNode(new QueryContext(st, columns, new ArrayList<ValueMapping>(parameters)));
			query.putWhereValues(inputs);
			ColumnDefinition[] rows = connector.invoke(op, inputs, query);
			// Every INSERT, UPDATE or DELETE reports 1 row, whatever the operation returned.
			if (st.getType() != SqlStatement.StatementType.SELECT) {
				updateCount = 1;
				return false;
			}
			resultSet = results(st.asSelect().columnValues, columns, rows);
			return true;
		} catch (Exception e) {
			// The SQLException thrown by results is wrapped a second time here, keeping its
			// message.
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * The rows with the selected columns of the table, in the order listed; "*" lists them all. A
	 * column is named by its alias where it has one.
	 */
	private ResultSet results(List<ColumnValue> selected, List<ColumnDefinition> columns, ColumnDefinition[] rows) throws Exception {
		List<ColumnDefinition> listed = new ArrayList<ColumnDefinition>();
		List<String> names = new ArrayList<String>();
		for (ColumnValue item : selected) {
			// The list size before this item; if it has not grown afterwards, the name matched no
			// column.
			int count = listed.size();
			for (ColumnDefinition column : columns) {
				// Example: selecting a and then * over columns a and b lists a, a, b. Name
				// matching ignores case, and an item's alias names every column that item adds.
				if (item.columnName.equals("*") || item.columnName.equalsIgnoreCase(column.getValue("columnname"))) {
					listed.add(column);
					names.add(item.alias != null && item.alias.length() > 0 ? item.alias : column.getValue("columnname"));
				}
			}
			if (listed.size() == count)
				throw new SQLException("The column " + item.columnName + " does not exist.");
		}
		int[] types = new int[listed.size()];
		for (int i = 0; i < types.length; i++)
			types[i] = GpResultSet.sqlType(listed.get(i).getValue("datatype"));
		List<Object[]> values = new ArrayList<Object[]>();
		for (ColumnDefinition row : rows) {
			Object[] value = new Object[types.length];
			for (int i = 0; i < types.length; i++)
				value[i] = row.getValue(listed.get(i).getValue("columnname"));
			values.add(value);
		}
		return GpResultSet.create(statement, names.toArray(new String[0]), types, values);
	}

	public boolean execute() throws SQLException {
		// Runs the SQL given when the statement was prepared.
		return execute(sql);
	}

	public ResultSet executeQuery() throws SQLException {
		return executeQuery(sql);
	}

	public int executeUpdate() throws SQLException {
		return executeUpdate(sql);
	}

	/** Binds the value of the index-th ? marker (from 1), named ?index by the parser; null is NULL. */
	public void setObject(int index, Object value) {
		// Rebinding an index replaces the earlier value. For example, index 2 is stored under
		// SqlToken.paramMarker followed by 2.
		String name = SqlToken.paramMarker + index;
		parameters.removeIf(p -> p.name.equals(name));
		// A null is stored as the text NULL. This also covers setNull, which does not use its
		// sqlType.
		parameters.add(new ValueMapping(name, value == null ? "NULL" : value));
	}

	public void setString(int index, String value) {
		setObject(index, value);
	}

	public void setInt(int index, int value) {
		setObject(index, value);
	}

	public void setBigDecimal(int index, BigDecimal value) {
		setObject(index, value);
	}

	public void setNull(int index, int sqlType) {
		setObject(index, null);
	}

	public void clearParameters() {
		parameters.clear();
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		// The statement has already run when this refuses it, so an INSERT passed here is still
		// carried out before the error.
		if (!execute(sql))
			throw new SQLException("The statement does not return a result set.");
		return resultSet;
	}

	public int executeUpdate(String sql) throws SQLException {
		// A SELECT passed here has already run through its operation when it is refused.
		if (execute(sql))
			throw new SQLException("The statement returns a result set.");
		return updateCount;
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public boolean getMoreResults() {
		// An execution gives only one result, so this drops it and reports that no other follows.
		resultSet = null;
		updateCount = -1;
		return false;
	}

	public Connection getConnection() {
		return connector.getConnection();
	}

	public void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	public SQLWarning getWarnings() {
		// No warnings are ever collected, so there is always null to return.
		return null;
	}

	public void clearWarnings() {
	}
}
