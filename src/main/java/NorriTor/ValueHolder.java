/*
 * A mutable box for a string; the value is null until setValue is called.
 */
package NorriTor;

/**
 * Holds one string value, for a caller to read back.
 */
class ValueHolder {
    private String value;

    String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }
}
