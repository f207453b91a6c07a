/*
 * A checked exception for crypto failures; the wrapping constructor reuses the cause's message as
 * its own.
 */
package NorriTor;

/**
 * Error raised when a hash, MAC, cipher or key derivation cannot be created or run.
 */
public class CryptoException extends Exception {
	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
