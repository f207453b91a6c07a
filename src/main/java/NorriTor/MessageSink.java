/*
 * Callback interface through which messages, codes, warnings and numeric values are reported; each
 * implementation decides what to do with them.
 */
package NorriTor;

public interface MessageSink {
    void reportMessage(String message, int code, String detail);

    void reportCode(int code);

    void reportCodeMessage(int code, String message);

    void reportText(String text);

    void reportWarning(int code, String message);

    void reportWarningCode(int code);

    void reportValues(int code, long value, int count);
}
