/*
 * Implements HttpContext for running operations. invoke builds a child context for each call; its
 * inputs, connection info and properties are all the params record, and it shares the parent's
 * service map. The operation writes values with setOutput and commits each row with pushOutput,
 * which stores the row and forwards it to the listener. invoke then returns every committed row.
 * The child takes its output prefix from the operation's description, and unqualified output names
 * get that prefix.
 */
package NorriTor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The context operations run in, and the invoker that runs them. A child context takes params as its
 * inputs, connection info and properties, shares the services of its parent, keeps the rows its
 * operation outputs and hands each on to the listener, if any.
 */
public class ServiceContext implements HttpContext {

	/**
	 * Captures the prefix from a single-quoted attribute: a description holding <rsb:namespace
	 * prefix='gp' gives "gp:".
	 */
	private static final Pattern OUTPUT_PREFIX = Pattern.compile("<rsb:namespace prefix='([^']+)'");

	private final ColumnDefinition inputs;
	private final Map<String, Object> services;
	private final String prefix;
	private final CommandExecutor listener;
	/**
	 * Rows committed by pushOutput, in the order they were pushed, and returned by invoke.
	 */
	private final ArrayList<ColumnDefinition> rows = new ArrayList<>();
	/**
	 * The row being built; pushOutput replaces it, so setOutput never writes into a row that was
	 * already pushed.
	 */
	private ColumnDefinition output = new ColumnDefinition();

	/** A top-level context with no inputs, whose operations find the given services by name. */
	public ServiceContext(Map<String, Object> services) {
		this(new ColumnDefinition(), services, "", null);
	}

	private ServiceContext(ColumnDefinition inputs, Map<String, Object> services, String prefix, CommandExecutor listener) {
		this.inputs = inputs;
		this.services = services;
		this.prefix = prefix;
		this.listener = listener;
	}

	public ColumnDefinition[] invoke(ColumnConsumer op, ColumnDefinition params) throws ProviderException {
		return run(op, params, null);
	}

	public void invoke(ColumnConsumer op, ColumnDefinition params, CommandExecutor listener) throws ProviderException {
		run(op, params, listener);
	}

	private ColumnDefinition[] run(ColumnConsumer op, ColumnDefinition params, CommandExecutor listener) throws ProviderException {
		// An operation that is not a ScriptOperation, or whose description has no match, gets no
		// prefix.
		String prefix = "";
		if (op instanceof ScriptOperation) {
			Matcher m = OUTPUT_PREFIX.matcher(((ScriptOperation) op).getDescription());
			// find takes only the first declaration.
			if (m.find())
				prefix = m.group(1) + ":";
		}
		// Only the services map is passed down, so a nested invoke collects its own rows apart
		// from the parent's.
		ServiceContext child = new ServiceContext(params, services, prefix, listener);
		op.execute(child);
		// Values set but never pushed are not returned.
		return child.rows.toArray(new ColumnDefinition[0]);
	}

	public ColumnDefinition getConnectionInfo() {
		return inputs;
	}

	public ColumnDefinition getProperties() {
		// The same record as getConnectionInfo: connection info and properties are not kept apart.
		return inputs;
	}

	public String getInput(String name) throws ProviderException {
		return inputs.getValue(name);
	}

	public Object getService(String name) {
		return services.get(name);
	}

	/** A reader on the file the input __httptestfile names. */
	public Reader getSource() throws ProviderException {
		// The caller owns the returned reader and must close it.
		String file = getInput("__httptestfile");
		try {
			return new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A failure to open the file is reported with code "Source".
			throw new ProviderException("Source", CodecUtil.getErrorMessage(e), e);
		}
	}

	public ColumnDefinition newColumnDefinition() {
		return new ColumnDefinition();
	}

	/** Names without a prefix take the operation's output prefix. */
	public void setOutput(String name, String value) {
		// Any colon keeps the name as it is: with prefix "gp:", "total" is stored as "gp:total"
		// and "x:total" stays unchanged.
		output.setValue(name.indexOf(':') < 0 ? prefix + name : name, value);
	}

	public ColumnDefinition getOutput() {
		return output;
	}

	public void pushOutput() throws ProviderException {
		ColumnDefinition row = output;
		output = new ColumnDefinition();
		rows.add(row);
		// Without a listener, as with the two-argument invoke, rows are only kept for the return
		// value.
		if (listener != null)
			listener.addRow(row);
	}
}
