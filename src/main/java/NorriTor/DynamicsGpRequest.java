/*
 * Builds a SOAP body for one GP web service operation and sends it through WsTrustClient with the
 * token inputs; each subclass chooses the operation name, the parameters placed before the company
 * context, and the outputs. execute calls getOperation, getContent and setOutputs in that order.
 * The static helpers walk a response with an XmlReader and turn each element and attribute into an
 * output named by its path, check endpoint URLs and append traffic to a log file.
 */
package NorriTor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the operations that call one Dynamics GP web service operation on an object (input
 * gpobject) of a company (input companyid), signed and encrypted with the connection's security
 * context token (inputs identifier, issuerentropy, cliententropy, securitycontext, tokenId).
 */
public abstract class DynamicsGpRequest implements ScriptOperation {

	private static final String GP = "http://schemas.microsoft.com/dynamics/gp/2010/01";
	protected static final String recordNamespaces = "xmlns:a=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.GP\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"";
	/**
	 * Matches name="value" or name='value' pairs; group 2 keeps its quotes, which are stripped
	 * where it is used.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");

	/** Declares the prefix "gp" for the outputs of an operation whose description carries it. */
	public static final String gpNamespaceDecl = "<rsb:namespace prefix='gp' uri='http://schemas.microsoft.com/dynamics/gp/2010/01' />";
	public static final String urlInputDesc = "<input name='url' desc='The URL of the Dynamics GP web services.' required='true' />";
	public static final String userInputDesc = "<input name='user' desc='The user name, with its domain (DOMAIN\\user).' required='true' />";
	public static final String passwordInputDesc = "<input name='password' desc='The password of the user.' required='true' />";

	/** The name of the operation on the object, such as "Get" + gpobject + "ByKey". */
	protected abstract String getOperation(String gpobject);

	/** The parameters of the operation that come before its context. */
	protected abstract String getContent(HttpContext context) throws ProviderException;

	/** Sets and pushes the outputs of the decrypted response. */
	protected abstract void setOutputs(HttpContext context, String operation, String response) throws ProviderException;

	public void execute(HttpContext context) throws ProviderException {
		String operation = getOperation(context.getInput("gpobject"));
		String company = context.getInput("companyid");
		// The content comes before the context element that names the company, and a null
		// companyid gives an empty Id. For GetCustomerByKey the body is <GetCustomerByKey
		// xmlns=...>content<context ...>...</context></GetCustomerByKey>.
		String body = "<" + operation + " xmlns=\"" + GP + "\">" + getContent(context) + "<context " + recordNamespaces
				+ "><a:OrganizationKey i:type=\"a:CompanyKey\"><a:Id>" + CodecUtil.escapeXml(company == null ? "" : company)
				+ "</a:Id></a:OrganizationKey></context></" + operation + ">";
		// The SOAP action is the namespace, then /IGPServices/, then the operation name.
		String response = new WsTrustClient(context.getInput("url"), GP + "/IGPServices/" + operation, body, context.getInput("securitycontext"),
				context.getInput("identifier"), context.getInput("issuerentropy"), context.getInput("tokenId"),
				context.getInput("cliententropy")).postRequest(context);
		setOutputs(context, operation, response);
	}

	/**
	 * Outputs the element at xpath under path, and each element and attribute below it under its path
	 * of local names joined with "_", in lower case: an element with child elements as written, any
	 * other element as its text, an attribute (not xmlns) as its value after the last ':'.
	 */
	protected static void outputFields(HttpContext context, XmlReader reader, String xpath, String path) {
		reader.setXPath(xpath);
		String outer = reader.outerXml();
		context.setOutput(path, reader.childCount() == 0 ? reader.text() : outer);
		// Only the start tag up to the first '>' is scanned, so attributes of child elements are
		// not read here. Namespace declarations are skipped, and i:type="a:CompanyKey" under path
		// key gives key_type = CompanyKey.
		for (Matcher m = ATTRIBUTE.matcher(outer.substring(0, outer.indexOf('>'))); m.find(); ) {
			String value = m.group(2).substring(1, m.group(2).length() - 1);
			if (!m.group(1).startsWith("xmlns"))
				context.setOutput(path + "_" + localName(m.group(1)).toLowerCase(), value.substring(value.lastIndexOf(':') + 1));
		}
		// Children get path + "_" as prefix, so a child a:Id of key becomes key_id.
		outputChildren(context, reader, xpath, path + "_");
	}

	/** Outputs each child element of the element at xpath, and what is below it, under prefix + its path. */
	protected static void outputChildren(HttpContext context, XmlReader reader, String xpath, String prefix) {
		reader.setXPath(xpath);
		// Names are read into an array before recursing because each outputFields call moves the
		// reader to another xpath.
		String[] children = new String[reader.childCount()];
		for (int i = 0; i < children.length; i++)
			children[i] = reader.childName(i);
		HashMap<String, Integer> seen = new HashMap<>();
		for (String child : children)
			outputFields(context, reader, xpath + "/" + child + "[" + seen.merge(child, 1, Integer::sum) + "]", prefix + localName(child).toLowerCase());
	}

	private static String localName(String qName) {
		// With no ':' indexOf gives -1, so the whole name is kept.
		return qName.substring(qName.indexOf(':') + 1);
	}

	/** The url, trimmed, if it is an absolute http or https URL. */
	public static String validateEndpoint(String url) throws ProviderException {
		String endpoint = url.trim();
		try {
			URI uri = new URI(endpoint);
			if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null)
				return endpoint;
		} catch (Exception e) {
		}
		// Reached on a parse error as well as on a wrong scheme or a missing host; the message
		// shows url as given, before trimming.
		throw new QueryException("The url " + url + " is not a valid http or https URL.");
	}

	/** Appends a request (outgoing) or response to the log file logFile names, if any. */
	public static void logTraffic(String logFile, String text, boolean outgoing) throws ProviderException {
		// When no log file is named, nothing is written.
		if (CodecUtil.isNullOrEmpty(logFile))
			return;
		String line = DateFormatter.now().format("yyyy-MM-dd'T'HH:mm:ss.fff") + (outgoing ? " Request: " : " Response: ") + text + System.lineSeparator();
		// Opened in append mode and closed on each call, so each call adds one line at the end.
		try (OutputStream out = new FileOutputStream(logFile, true)) {
			out.write(CodecUtil.toBytes(line));
		} catch (IOException e) {
			throw new ProviderException("Log", CodecUtil.getErrorMessage(e), e);
		}
	}
}
