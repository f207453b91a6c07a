package NorriTor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;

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
		throw new SQLFeatureNotSupportedException("The statement " + st.getType() + " is not supported.");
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
