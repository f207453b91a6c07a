/*
 * Holds key bytes; size reports 0 for a null array rather than failing.
 */
package NorriTor;

/**
 * The bytes of a key.
 */
class KeyData {
    private final byte[] bytes;

    KeyData(byte[] bytes) {
        this.bytes = bytes;
    }

    int size() {
        return bytes == null ? 0 : bytes.length;
    }

    byte[] getBytes() {
        return bytes;
    }
}
