package NorriTor;

import java.sql.Connection;

/**
 * What a Dynamics GP connection tells of itself: its tables and their columns, and the names and
 * the few features a JDBC client asks for.
 */
public class GpMetaData {

	private final ConnectorBase connector;

	GpMetaData(ConnectorBase connector) {
		this.connector = connector;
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
