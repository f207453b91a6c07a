/*
 * Keeps an optional base object for subclasses; the no-argument constructor leaves it null.
 */
package NorriTor;

/**
 * Base of the components, optionally built on a base source object.
 */
public class ComponentBase {
	protected Object base;

	public ComponentBase() {
	}

	public ComponentBase(Object base) {
		this.base = base;
	}
}
