/*
 * Gives an exception's message, or its class name when the message is null.
 */
package NorriTor;

/**
 * The text of an error: its message, or its class name when it has none.
 */
public class ErrorFormatter {

	public static String describe(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
	}
}
