/*
 * Plain holder with public mutable fields; the constructor keeps the given references, so the
 * lists are shared with the caller.
 */
package NorriTor;

import java.util.List;

/**
 * What the values of a statement's "_query" node are built from: the parsed statement, the column
 * definitions of its table, and the values bound to its parameters.
 */
public class QueryContext {

	public SqlStatement statement;
	public List<ColumnDefinition> columns;
	public List<ValueMapping> parameterValues;

	public QueryContext(SqlStatement statement, List<ColumnDefinition> columns, List<ValueMapping> parameterValues) {
		this.statement = statement;
		this.columns = columns;
		this.parameterValues = parameterValues;
	}
}
