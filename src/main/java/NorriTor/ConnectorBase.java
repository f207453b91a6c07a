/*
 * Backs a JDBC Connection. open copies the settings and a random id into the node, wraps this
 * object as the Connection, registers the node under the id, and logs in through invoke, closing
 * itself if the login fails. Statements and metadata are built on this object and run their
 * operations through invoke. invoke makes a fresh context each time, while the node itself is
 * shared by every call. close only sets the flag and unregisters the id, after which checkOpen
 * makes the factory methods throw.
 */
package NorriTor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

/**
 * A JDBC connection to Dynamics GP. Its "_connection" node holds every setting of the connection
 * and its id (connectionobject), and caches the security token of its login; each statement runs
 * its GP operation in a fresh context on that node.
 */
public class ConnectorBase {

	private final ColumnDefinition node = new ColumnDefinition();
	/** The id the connection is registered under (DbConnection). */
	private final String id = UUID.randomUUID().toString();
	private Connection connection;
	private boolean closed;

	/** Logs the operations of a connection in, or keeps the token while it is valid. */
	static class Login extends DynamicsGpClient implements ColumnConsumer {
		public void execute(HttpContext context) throws ProviderException {
			init(context);
		}
	}

	/** Takes the settings and logs in; a failed login fails the open. */
	public Connection open(ConnectionSettings settings) throws ProviderException {
		// The settings are copied before the id is set, so a setting named connectionobject in any
		// case is overwritten by the generated id.
		for (Map.Entry<String, String> setting : settings.getProperties().entrySet())
			node.setValue(setting.getKey(), setting.getValue());
		node.setValue(ConnectionUtil.CONNECTION_ID, id);
		connection = JdbcAdapter.wrap(Connection.class, this);
		// Registration happens before the login, and the catch below undoes it through close, so a
		// failed open leaves nothing registered.
		DbConnection.register(id, node);
		try {
			invoke(new Login(), new ColumnDefinition(), new ColumnDefinition());
		} catch (ProviderException e) {
			close();
			throw e;
		}
		return connection;
	}

	String getId() {
		return id;
	}

	/** Runs op on this connection with params as its inputs and query as the "_query" node. */
	ColumnDefinition[] invoke(ColumnConsumer op, ColumnDefinition params, ColumnDefinition query) throws ProviderException {
		// Every name other than "_connection" resolves to the query node.
		LanguageService language = name -> name.equals("_connection") ? node : query;
		return new ServiceContext(Map.of("language.service", language)).invoke(op, params);
	}

	Connection getConnection() {
		return connection;
	}

	public Statement createStatement() throws SQLException {
		checkOpen();
		return new GpStatement(this).statement;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		checkOpen();
		return (PreparedStatement)new GpStatement(this, sql).statement;
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		checkOpen();
		return JdbcAdapter.wrap(DatabaseMetaData.class, new GpMetaData(this));
	}

	void checkOpen() throws SQLException {
		if (closed)
			throw new SQLException("The connection is closed.");
	}

	public void close() {
		closed = true;
		DbConnection.unregister(id);
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isValid(int timeout) {
		// The timeout is ignored and no round trip is made; only the closed flag is reported.
		return !closed;
	}

	/** Each statement takes effect on its own. */
	public boolean getAutoCommit() {
		return true;
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Passing true does nothing; only false is refused.
		if (!autoCommit)
			throw new java.sql.SQLFeatureNotSupportedException("Transactions are not supported.");
	}

	public int getTransactionIsolation() {
		return Connection.TRANSACTION_NONE;
	}

	public boolean isReadOnly() {
		return false;
	}

	public void setReadOnly(boolean readOnly) {
	}

	public String getCatalog() {
		return null;
	}

	public String getSchema() {
		return null;
	}

	public SQLWarning getWarnings() {
		return null;
	}

	public void clearWarnings() {
	}
}
