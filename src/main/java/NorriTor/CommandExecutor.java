/*
 * Callback that the invoker calls once for each row an operation emits.
 */
package NorriTor;

/**
 * Receives each output row of an operation run through the invoker.
 */
public interface CommandExecutor {

	void addRow(ColumnDefinition row) throws ProviderException;
}
