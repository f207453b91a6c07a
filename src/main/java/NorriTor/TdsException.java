/*
 * A checked error from the TDS codec that carries a numeric code beside its message.
 */
package NorriTor;

/**
 * An error of the TDS codec, with its code.
 */
public class TdsException extends Exception {

	private final int code;

	public TdsException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
