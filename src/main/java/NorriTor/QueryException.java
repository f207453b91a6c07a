/*
 * Fixes the code "Query"; wrapping takes the cause's message, which may be null.
 */
package NorriTor;

/**
 * A query that cannot be run as written, or that the server refused.
 */
public class QueryException extends ProviderException {

	public QueryException(String message) {
		super("Query", message);
	}

	public QueryException(Exception cause) {
		super("Query", cause.getMessage(), cause);
	}
}
