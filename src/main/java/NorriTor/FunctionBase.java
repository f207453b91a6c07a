/*
 * Abstract base for script functions that map string arguments to one string.
 */
package NorriTor;

/**
 * Base of the script functions: each evaluates its arguments to a string.
 */
public abstract class FunctionBase {
	public abstract String evaluate(String[] args) throws ProviderException;
}
