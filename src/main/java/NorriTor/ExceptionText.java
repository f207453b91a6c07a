/*
 * Delegates to ErrorFormatter.describe, so both give the same text.
 */
package NorriTor;

/**
 * The text of an error, as ErrorFormatter gives it.
 */
public class ExceptionText {

	public static String of(Exception e) {
		return ErrorFormatter.describe(e);
	}
}
