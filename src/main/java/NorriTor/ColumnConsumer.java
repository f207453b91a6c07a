/*
 * The single method an operation implements, and it may fail with ProviderException.
 */
package NorriTor;

/**
 * An operation: it reads its inputs from the context it is handed and writes its output rows there.
 */
public interface ColumnConsumer {

	void execute(HttpContext context) throws ProviderException;
}
