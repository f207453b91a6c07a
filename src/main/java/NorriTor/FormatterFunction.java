package NorriTor;

/**
 * A script function that can describe itself.
 */
public interface FormatterFunction {
	/** The rsb:info XML that documents the function. */
	String describe();
}
