/*
 * Delegates to UpdateResultConsumer.run, passing true; all the work happens there.
 */
package NorriTor;

/**
 * Runs the input query on the temp database (see UpdateResultConsumer) and outputs each row of its result.
 */
public class SelectResultConsumer implements ColumnConsumer {

	public void execute(HttpContext context) throws ProviderException {
		UpdateResultConsumer.run(context, true);
	}
}
