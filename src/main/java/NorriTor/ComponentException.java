/*
 * An unchecked exception that carries a numeric code with its message. messageOf never returns
 * null for an IOException, because it falls back to toString when the exception has no message.
 */
package NorriTor;

import java.io.IOException;

/**
 * An error of a library component (Huffman tables, temporary files), with its code.
 */
public class ComponentException extends RuntimeException {

	private final int code;

	public ComponentException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The exception's message, or its toString() when it has none.
	 */
	static String messageOf(IOException ex) {
		return ex.getMessage() != null ? ex.getMessage() : ex.toString();
	}
}
