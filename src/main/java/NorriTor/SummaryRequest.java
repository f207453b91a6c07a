/*
 * Supplies the list-specific pieces DynamicsGpRequest asks for: the Get...List operation, the
 * criteria body, and one output row per summary in the result.
 */
package NorriTor;

/**
 * Gets the summaries of the records of a Dynamics GP object that meet the criteria (input criteria,
 * the criteria element; all records when it is empty).
 */
public class SummaryRequest extends DynamicsGpRequest {

	public String getDescription() {
		return "<rsb:info desc='Lists the summaries of the records of a Dynamics GP object.'>" + gpNamespaceDecl + urlInputDesc
				+ "<input name='gpobject' desc='The Dynamics GP object.' required='true' />"
				+ "<input name='criteria' desc='The criteria element of the request.' />"
				+ "<output name='*' desc='Each field of a summary, under its path.' /></rsb:info>";
	}

	protected String getOperation(String gpobject) {
		return "Get" + gpobject + "List";
	}

	protected String getContent(HttpContext context) throws ProviderException {
		String criteria = context.getInput("criteria");
		// An empty criteria input becomes an empty criteria element carrying the record
		// namespaces.
		return CodecUtil.isNullOrEmpty(criteria) ? "<criteria " + recordNamespaces + "/>" : criteria;
	}

	/** One row per summary: each of its fields under its path. */
	protected void setOutputs(HttpContext context, String operation, String response) throws ProviderException {
		XmlReader reader = new XmlReader(null, response);
		// For GetCustomerList this is /GetCustomerListResponse/GetCustomerListResult, whose
		// children are the summaries.
		String result = "/" + operation + "Response/" + operation + "Result";
		reader.setXPath(result);
		int count = reader.childCount();
		for (int i = 0; i < count; i++) {
			// Set again on each pass, so that childName(i) is read under the result element
			// whatever position the previous outputChildren call left.
			reader.setXPath(result);
			// XPath indexes start at 1, so the third child, named CustomerSummary, is addressed as
			// .../CustomerSummary[3].
			outputChildren(context, reader, result + "/" + reader.childName(i) + "[" + (i + 1) + "]", "");
			context.pushOutput();
		}
	}
}
