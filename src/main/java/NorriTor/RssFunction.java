package NorriTor;

/**
 * A script attribute formatter that can describe itself.
 */
public interface RssFunction {
	/** The rsb:info XML that documents the formatter. */
	String describe();
}
