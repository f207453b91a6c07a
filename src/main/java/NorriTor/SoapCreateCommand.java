/*
 * Supplies the create-specific pieces DynamicsGpRequest asks for: the operation name, the request
 * body taken verbatim from the record input, and a single output row holding the raw response.
 */
package NorriTor;

/**
 * Creates a record of a Dynamics GP object (input record: the record element, named after the
 * operation's parameter).
 */
public class SoapCreateCommand extends DynamicsGpRequest {

	public String getDescription() {
		return "<rsb:info desc='Creates or changes a record of a Dynamics GP object.'>" + gpNamespaceDecl + urlInputDesc
				+ "<input name='gpobject' desc='The Dynamics GP object.' required='true' />"
				+ "<input name='record' desc='The record element.' required='true' />"
				+ "<output name='response' desc='The response of the service.' /></rsb:info>";
	}

	protected String getOperation(String gpobject) {
		// For gpobject Customer this gives CreateCustomer.
		return "Create" + gpobject;
	}

	protected String getContent(HttpContext context) throws ProviderException {
		return context.getInput("record");
	}

	protected void setOutputs(HttpContext context, String operation, String response) throws ProviderException {
		context.setOutput("response", response);
		// Pushes exactly one row per call, whatever the response holds.
		context.pushOutput();
	}
}
