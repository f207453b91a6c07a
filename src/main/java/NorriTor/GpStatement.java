package NorriTor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A statement on a Dynamics GP connection: it parses the SQL and runs the GP operation of its kind.
 */
public class GpStatement {

	private final ConnectorBase connector;
	final Statement statement;
	private ResultSet resultSet;
	private int updateCount = -1;
	private boolean closed;

	GpStatement(ConnectorBase connector) {
		this.connector = connector;
		this.statement = JdbcAdapter.wrap(Statement.class, this);
	}

	/** Runs the statement; true when it gives a result set, false when an update count. */
	public boolean execute(String sql) throws SQLException {
		if (closed)
			throw new SQLException("The statement is closed.");
		connector.checkOpen();
		resultSet = null;
		updateCount = -1;
		SqlStatement st = SqlStatement.parseText(sql);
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
			QueryNode query = new QueryNode(new QueryContext(st, columns, new ArrayList<ValueMapping>()));
			query.putWhereValues(inputs);
			ColumnDefinition[] rows = connector.invoke(op, inputs, query);
			if (st.getType() != SqlStatement.StatementType.SELECT) {
				updateCount = 1;
				return false;
			}
			resultSet = results(st.asSelect().columnValues, columns, rows);
			return true;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/** The rows with the selected columns of the table, in the order listed; "*" lists them all. */
	private ResultSet results(List<ColumnValue> selected, List<ColumnDefinition> columns, ColumnDefinition[] rows) throws Exception {
		List<ColumnDefinition> listed = new ArrayList<ColumnDefinition>();
		for (ColumnValue item : selected) {
			int count = listed.size();
			for (ColumnDefinition column : columns) {
				if (item.columnName.equals("*") || item.columnName.equalsIgnoreCase(column.getValue("columnname")))
					listed.add(column);
			}
			if (listed.size() == count)
				throw new SQLException("The column " + item.columnName + " does not exist.");
		}
		String[] names = new String[listed.size()];
		int[] types = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = listed.get(i).getValue("columnname");
			types[i] = GpResultSet.sqlType(listed.get(i).getValue("datatype"));
		}
		List<Object[]> values = new ArrayList<Object[]>();
		for (ColumnDefinition row : rows) {
			Object[] value = new Object[names.length];
			for (int i = 0; i < names.length; i++)
				value[i] = row.getValue(names[i]);
			values.add(value);
		}
		return GpResultSet.create(statement, names, types, values);
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		if (!execute(sql))
			throw new SQLException("The statement does not return a result set.");
		return resultSet;
	}

	public int executeUpdate(String sql) throws SQLException {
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
		return null;
	}

	public void clearWarnings() {
	}
}
