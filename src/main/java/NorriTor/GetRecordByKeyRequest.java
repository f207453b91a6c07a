/*
 * Fetches one record through the base request flow: getContent sends the key, and setOutputs
 * outputs the raw response and, by default, each field under the operation's Result element.
 * DeleteCommand reuses the key building.
 */
package NorriTor;

/**
 * Gets one record of a Dynamics GP object by its key (input id; with a sub key, input subid names
 * the record within the object named by the input subkey).
 */
public class GetRecordByKeyRequest extends DynamicsGpRequest {

	public String getDescription() {
		return "<rsb:info desc='Gets one record of a Dynamics GP object by its key.'>" + gpNamespaceDecl + urlInputDesc
				+ "<input name='gpobject' desc='The Dynamics GP object.' required='true' />"
				+ "<input name='id' desc='The key of the record.' required='true' />"
				+ "<input name='subid' desc='The sub key of the record, for objects that have one.' />"
				+ "<input name='responseonly' desc='Whether only the whole response is output.' default='false' />"
				+ "<output name='response' desc='The response of the service.' />"
				+ "<output name='*' desc='Each field of the record, under its path.' /></rsb:info>";
	}

	protected String getOperation(String gpobject) {
		// For gpobject Customer this is GetCustomerByKey, which also names the response elements
		// that setOutputs reads.
		return "Get" + gpobject + "ByKey";
	}

	/** The key: &lt;a:Id&gt;id&lt;/a:Id&gt;, after the sub key element (its column's name with Id turned into Key) when there is a subid. */
	protected String getContent(HttpContext context) throws ProviderException {
		String key = "<a:Id>" + CodecUtil.escapeXml(context.getInput("id")) + "</a:Id>";
		String subId = context.getInput("subid");
		if (!CodecUtil.isNullOrEmpty(subId)) {
			// Only a trailing Id is replaced, so subkey LineId gives LineKey. subkey must be set
			// whenever subid is, or replaceAll is called on null.
			String subKey = context.getInput("subkey").replaceAll("Id$", "Key");
			// With id 42, subid 7 and subkey LineId the key holds
			// <a:LineKey><a:Id>7</a:Id></a:LineKey><a:Id>42</a:Id>.
			key = "<a:" + subKey + "><a:Id>" + CodecUtil.escapeXml(subId) + "</a:Id></a:" + subKey + ">" + key;
		}
		return "<key " + recordNamespaces + ">" + key + "</key>";
	}

	/** One row: the whole response and, unless responseonly is set, each field of the record. */
	protected void setOutputs(HttpContext context, String operation, String response) throws ProviderException {
		context.setOutput("response", response);
		// Any value other than true, in any case, including no value at all, outputs the fields
		// too.
		if (!"true".equalsIgnoreCase(context.getInput("responseonly"))) {
			XmlReader reader = new XmlReader(null, response);
			// Fields start with an empty prefix, so a child a:Name is output as name.
			outputChildren(context, reader, "/" + operation + "Response/" + operation + "Result", "");
		}
		context.pushOutput();
	}
}
