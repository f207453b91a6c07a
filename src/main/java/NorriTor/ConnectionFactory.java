/*
 * Opens a connection by handing the settings to a new GpBaseConnector; any failure of its open
 * passes straight to the caller.
 */
package NorriTor;

import java.sql.Connection;

/**
 * Opens the JDBC connections of the driver.
 */
public class ConnectionFactory {

	/** A connection logged in to Dynamics GP with the given settings. */
	public static Connection createConnection(ConnectionSettings settings) throws Exception {
		return new GpBaseConnector().open(settings);
	}
}
