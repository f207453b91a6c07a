/*
 * Executes SQL on one in-memory SQLite connection, opened on first use and kept in a static field
 * for the life of the JVM. Every paramvalue entry is bound as a string, in order. execute discards
 * any result, while run with returnsRows set pushes one output record per row, keyed by column
 * label. run is static synchronized, so all callers use the connection one at a time.
 */
package NorriTor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Runs the input query on the temp database and outputs nothing. The values of input paramvalue are
 * bound to the query's parameters in order. The temp database is one in-memory SQLite database for
 * the whole JVM (input connection "", the only one there is).
 */
public class UpdateResultConsumer implements ColumnConsumer {
	private static Connection database;

	public void execute(HttpContext context) throws ProviderException {
		run(context, false);
	}

	/** Runs the query; when it returns rows, outputs each of them. */
	static synchronized void run(HttpContext context, boolean returnsRows) throws ProviderException {
		try {
			// Opened once and never closed by this class.
			if (database == null)
				database = DriverManager.getConnection("jdbc:sqlite::memory:");
			try (PreparedStatement statement = database.prepareStatement(context.getInput("query"))) {
				ColumnDefinition inputs = context.getConnectionInfo();
				// Binding stops at the first missing index, so values after a gap are never bound.
				for (int i = 0; inputs.getValueAt("paramvalue", i) != null; i++)
					statement.setString(i + 1, inputs.getValueAt("paramvalue", i));
				if (!returnsRows) {
					statement.execute();
					return;
				}
				ResultSet rows = statement.executeQuery();
				ResultSetMetaData columns = rows.getMetaData();
				while (rows.next()) {
					for (int i = 1; i <= columns.getColumnCount(); i++)
						context.setOutput(columns.getColumnLabel(i), rows.getString(i));
					// Sets every column of the row before pushing, so each row becomes one output
					// record.
					context.pushOutput();
				}
			}
		} catch (SQLException e) {
			throw new ProviderException("SQLException", CodecUtil.getErrorMessage(e), e);
		}
	}
}
