/*
 * Makes contexts backed by an empty, unmodifiable service map.
 */
package NorriTor;

import java.util.Map;

/**
 * Makes contexts for operations.
 */
public class ContextFactory {

	/** A bare context with no inputs and no services. */
	public HttpContext createContext() {
		return new ServiceContext(Map.of());
	}
}
