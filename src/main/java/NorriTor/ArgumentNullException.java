/*
 * Extends IllegalArgumentException, so handlers of that type also catch it.
 */
package NorriTor;

/**
 * Thrown when a required argument is null; the message names the parameter.
 */
public class ArgumentNullException extends IllegalArgumentException {
	public ArgumentNullException(String param) {
		super(param);
	}
}
