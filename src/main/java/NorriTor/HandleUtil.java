/*
 * Reads and writes the int value field of a CryptoHandle directly. Both operations first pass the
 * handle through valid, which turns a null handle into a HandleException.
 */
package NorriTor;

/**
 * Reads and writes the value a crypto handle holds.
 */
class HandleUtil {

    static int getValue(CryptoHandle handle) throws HandleException {
        return valid(handle).value;
    }

    static void setValue(CryptoHandle handle, int value) throws HandleException {
        valid(handle).value = value;
    }

    private static CryptoHandle valid(CryptoHandle handle) throws HandleException {
        // A null handle counts as one that is not open; the exception has no cause.
        if (handle == null) {
            throw new HandleException("The crypto handle is not open.", null);
        }
        return handle;
    }
}
