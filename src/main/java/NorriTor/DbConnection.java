/*
 * Keeps one process-wide registry of live connection objects by id and lets each instance attach
 * to one entry: setConnectionId names the entry, open looks it up and close drops the reference
 * again. Column lists come from SchemaLoader with a flag that tells regular columns from pseudo
 * columns.
 */
package NorriTor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the schema of a live connection, found by the id it is registered under (the
 * "connectionobject" of its "_connection" node).
 */
public class DbConnection {

	public static final String CONNECTION_ID = ConnectionUtil.CONNECTION_ID;

	/**
	 * Shared by all instances and threads; ConcurrentHashMap throws NullPointerException for a
	 * null id or connection.
	 */
	private static final Map<String, Object> connections = new ConcurrentHashMap<>();

	private String connectionId;
	private Object connection;

	/** Makes a live connection reachable under its id until it is unregistered. */
	public static void register(String id, Object connection) {
		connections.put(id, connection);
	}

	public static void unregister(String id) {
		connections.remove(id);
	}

	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}

	public boolean isOpen() {
		return connection != null;
	}

	/** Attaches to the live connection registered under the id. */
	public void open() throws Exception {
		// setConnectionId must come first, and an id never registered leaves connection null and
		// throws. The reference is copied here, so a later unregister leaves this instance open
		// until close.
		connection = connections.get(connectionId);
		if (connection == null)
			throw new Exception("The connection " + connectionId + " is not open.");
	}

	/** The columns of a table, from the schemas shipped (source). Nothing tells what the two flags would select. */
	public List<ColumnDefinition> getColumns(String table, SchemaLoader.Source source, boolean flag1, boolean flag2) throws Exception {
		return SchemaLoader.getColumns(table, false);
	}

	public List<ColumnDefinition> getPseudoColumns(String table) throws Exception {
		// Same loader as getColumns, asked with true instead of false.
		return SchemaLoader.getColumns(table, true);
	}

	/** Detaches; nothing happens when it is not open. */
	public void close() {
		connection = null;
	}
}
