/*
 * Script operation that turns its inputs into one line element. It builds column values from the
 * inputs and fetches the lines table's columns through TableColumnsAction on the current
 * connection. GpQueryXmlBuilder then renders the record inside the element.
 */
package NorriTor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Renders one line of a Lines column as the line element of its record: input table names the
 * lines table (SalesOrderLines), every other input is the value of a column of the line.
 */
public class LineRenderCommand implements ScriptOperation {

	public String getDescription() {
		return "<rsb:info desc='Renders one line of a document as its XML element.'>"
				+ "<input name='table' desc='The lines table.' required='true' />"
				+ "<input name='*' desc='The value of each column of the line.' />"
				+ "<output name='line' desc='The line element, such as a:SalesOrderLine.' /></rsb:info>";
	}

	public void execute(HttpContext context) throws ProviderException {
		String table = context.getInput("table");
		ArrayList<ColumnValue> values = new ArrayList<>();
		for (String name : context.getProperties().getNames()) {
			// Every input except table, matched in any case, becomes a column whose value is the
			// input as a quoted string.
			if (!name.equalsIgnoreCase("table"))
				values.add(new ColumnValue(new SqlToken(name, TokenType.Identifier), new SqlToken(context.getInput(name), true, TokenType.QuotedStr)));
		}
		ColumnDefinition params = context.newColumnDefinition();
		params.setValue("connectionobject", ConnectionUtil.getConnectionObject(context));
		params.setValue("query:table", table);
		GpQueryXmlBuilder builder = new GpQueryXmlBuilder();
		builder.setColumns(Arrays.asList(context.invoke(new TableColumnsAction(), params)));
		// Drops one trailing s, so "SalesOrderLines" gives "a:SalesOrderLine"; a name without a
		// trailing s is kept as is.
		String element = "a:" + table.replaceAll("s$", "");
		context.setOutput("line", "<" + element + ">" + builder.buildRecordXml(values, null, true) + "</" + element + ">");
		context.pushOutput();
	}
}
