/*
 * The column descriptions of a result set, kept in a public array that is null until assigned.
 */
package NorriTor;

/**
 * A COLMETADATA column list.
 */
public class ColumnMetadata {

	public TdsColumn[] columns;
}
