/*
 * Checked error carrying a numeric code; ZipOutputBase uses -1 for wrapped I/O failures.
 */
package NorriTor;

/**
 * An error of the zip and jar writers, with its code.
 */
public class ZipException extends Exception {

	private final int code;

	public ZipException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
