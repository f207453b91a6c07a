/*
 * Holds one SQL batch request: its headers and its statement text.
 */
package NorriTor;

/**
 * An SQL batch request: its headers and text.
 */
public class SqlBatch {

	public AllHeaders headers;
	public String sqlText;
}
