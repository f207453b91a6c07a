/*
 * SQLException subclass carrying only a message, with no SQL state or vendor code.
 */
package NorriTor;

import java.sql.SQLException;

/**
 * A failure of the driver, reported to the JDBC caller with the message of its cause.
 */
public class DriverSQLException extends SQLException {

	public DriverSQLException(String message) {
		super(message);
	}
}
