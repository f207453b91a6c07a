/*
 * Runs the delete operation of a GP object through the inherited request flow, reusing the key
 * that GetRecordByKeyRequest.getContent builds from id, subid and subkey, and outputs only the raw
 * response.
 */
package NorriTor;

/**
 * Deletes a record of a Dynamics GP object by its key (inputs id and, with a sub key, subid).
 */
public class DeleteCommand extends GetRecordByKeyRequest {

	public String getDescription() {
		return "<rsb:info desc='Deletes a record of a Dynamics GP object by its key.'>" + gpNamespaceDecl + urlInputDesc
				+ "<input name='gpobject' desc='The Dynamics GP object.' required='true' />"
				+ "<input name='id' desc='The key of the record.' required='true' />"
				+ "<input name='subid' desc='The sub key of the record, for objects that have one.' />"
				+ "<output name='response' desc='The response of the service.' /></rsb:info>";
	}

	/**
	 * For gpobject Customer the operation is DeleteCustomer.
	 */
	protected String getOperation(String gpobject) {
		return "Delete" + gpobject;
	}

	protected void setOutputs(HttpContext context, String operation, String response) throws ProviderException {
		// Unlike the parent, no record fields are read; one row holding response alone is pushed.
		context.setOutput("response", response);
		context.pushOutput();
	}
}
