/*
 * Abstract base for formatters that turn an attribute value and its parameters into text.
 */
package NorriTor;

/**
 * Base of the script attribute formatters: each formats an attribute value with its parameters.
 */
public abstract class FormatterBase {
	public abstract String format(String value, String[] params) throws ProviderException;
}
