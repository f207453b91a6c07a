/*
 * The whole surface an operation sees at run time. It reads its inputs, properties and connection
 * record, looks up services, and may read a test response in place of a live exchange. It emits
 * rows by setting values on the current output row and then calling pushOutput, once per row. As a
 * ServiceInvoker it can also run further operations.
 */
package NorriTor;

import java.io.Reader;

/**
 * What an operation is handed: its inputs, the services it may look up, the rows it outputs, and the
 * invoker for the operations it runs in turn.
 */
public interface HttpContext extends ServiceInvoker {

	/** The record of connection values this run works with. */
	ColumnDefinition getConnectionInfo();

	/** The settings the run was given. */
	ColumnDefinition getProperties();

	/** An input value, or null when it is not given. */
	String getInput(String name) throws ProviderException;

	/** A service by name, such as "language.service"; null when there is none. */
	Object getService(String name);

	/** The response text a test run reads in place of a live exchange (input __httptestfile). */
	Reader getSource() throws ProviderException;

	/**
	 * The only way the interface gives to make a fresh ColumnDefinition; the other methods return
	 * existing records.
	 */
	ColumnDefinition newColumnDefinition();

	/** Sets a value of the current output row. */
	void setOutput(String name, String value);

	/** The current output row. */
	ColumnDefinition getOutput();

	/** Ends the current output row and hands it on; the next row starts empty. */
	void pushOutput() throws ProviderException;
}
