/*
 * Checked exception thrown when an element is encoded without a value.
 */
package NorriTor;

/**
 * An error encoding a DER element.
 */
public class DerException extends Exception {

    public DerException(String message) {
        super(message);
    }
}
