/*
 * A checked error raised when a crypto session handle cannot be used, carrying an optional cause.
 */
package NorriTor;

/**
 * An error of a crypto session handle.
 */
public class HandleException extends Exception {

    public HandleException(String message, Throwable cause) {
        super(message, cause);
    }
}
