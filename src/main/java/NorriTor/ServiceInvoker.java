package NorriTor;

/**
 * Runs an operation in a child context whose inputs are params.
 */
public interface ServiceInvoker {

	/** Runs op and hands back the rows it output. */
	ColumnDefinition[] invoke(ColumnConsumer op, ColumnDefinition params) throws ProviderException;

	/** Runs op and passes each row it outputs on to listener as it comes. */
	void invoke(ColumnConsumer op, ColumnDefinition params, CommandExecutor listener) throws ProviderException;
}
