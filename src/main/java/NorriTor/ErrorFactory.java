/*
 * Formats error text with MessageFormat only when arguments are given, so a pattern without
 * arguments keeps its braces and quotes as written; message("Table {0} not found", "T") gives
 * "Table T not found".
 */
package NorriTor;

import java.text.MessageFormat;

/**
 * Builds error messages and the exceptions that carry them.
 */
public class ErrorFactory {

	public static String message(String pattern, Object... args) {
		return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
	}

	public static ProviderException create(String code, String pattern, Object... args) {
		return new ProviderException(code, message(pattern, args));
	}
}
