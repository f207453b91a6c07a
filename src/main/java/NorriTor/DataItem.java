/*
 * Lets a holder expose its record; ColumnDefinition returns itself.
 */
package NorriTor;

/**
 * Something that holds a record.
 */
public interface DataItem {

	DataRecord getRecord();
}
