/*
 * Checked exception whose string code travels with the message and optional cause; QueryException
 * fixes that code.
 */
package NorriTor;

/**
 * An error raised by a provider operation: a code naming where it came from, and a message.
 */
public class ProviderException extends Exception {

	private final String code;

	public ProviderException(String code, String message) {
		super(message);
		this.code = code;
	}

	public ProviderException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
