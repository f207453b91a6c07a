/*
 * Each query holds one Engine, and the Engine owns a ProcessorRegistry: a list of processor names
 * that register extends in call order.
 */
package NorriTor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A query and the engine that runs it; the engine keeps the processors registered with it.
 */
public class BaseQuery {
	private final Engine engine = new Engine();

	public BaseQuery(String url, String user) throws Exception {
	}

	public Engine getEngine() {
		return engine;
	}

	public static class Engine {
		private final ProcessorRegistry registry = new ProcessorRegistry();

		public ProcessorRegistry getProcessorRegistry() {
			return registry;
		}
	}

	/** The names of the registered processors, in the order they were registered. */
	public static class ProcessorRegistry extends ArrayList<String> {
		/**
		 * Duplicates are kept, and a null array makes Arrays.asList throw.
		 */
		public void register(String[] names) {
			addAll(Arrays.asList(names));
		}
	}
}
