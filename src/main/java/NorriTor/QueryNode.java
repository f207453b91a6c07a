/*
 * Fills a ColumnDefinition lazily: a name missing from the record is built once, stored, and
 * returned as is on later reads. putWhereValues walks the statement's WHERE tree and copies its
 * equality conditions into another record.
 */
package NorriTor;

/**
 * The "_query" node of one statement. Each value is built from the statement by GpQueryXmlBuilder
 * when it is first read, then kept: values such as select_id refuse a statement without a key, and
 * only some operations read them.
 */
public class QueryNode extends ColumnDefinition {

	private final QueryContext queryContext;

	public QueryNode(QueryContext queryContext) {
		this.queryContext = queryContext;
	}

	@Override
	public String getValue(String name) throws ProviderException {
		String value = super.getValue(name);
		// Only a null from the stored values triggers building, so a stored "" is returned without
		// rebuilding.
		if (value == null) {
			value = new GpQueryXmlBuilder().buildValue(name, queryContext);
			setValue(name, value);
		}
		return value;
	}

	/**
	 * Sets each "column = value" of the statement's WHERE clause in inputs, parameters resolved:
	 * deleting a record reads its key from the input named after the key column.
	 */
	public void putWhereValues(ColumnDefinition inputs) {
		putWhereValues(queryContext.statement.parsedAlias.where, inputs);
	}

	private void putWhereValues(QueryExpression where, ColumnDefinition inputs) {
		// Recurses into both sides of every BinaryExpression, whatever its operator.
		if (where instanceof BinaryExpression) {
			putWhereValues(((BinaryExpression) where).left, inputs);
			putWhereValues(((BinaryExpression) where).right, inputs);
		} else if (where instanceof ComparisonExpression && ((ComparisonExpression) where).operator.equals("=")) {
			ComparisonExpression comparison = (ComparisonExpression) where;
			// The value's text is looked up as a parameter name. For "id = @id" bound to 7, inputs
			// gets id=7. When findMapping finds no binding, as for "id = 5", the text 5 is copied
			// as written.
			ValueMapping bound = MappingUtils.findMapping(queryContext.parameterValues, comparison.value.text);
			inputs.setValue(comparison.column.text, bound == null ? comparison.value.text : String.valueOf(bound.value));
		}
	}
}
