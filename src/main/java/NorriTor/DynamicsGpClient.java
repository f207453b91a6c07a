/*
 * Prepares a session for calls to a remote record service and fetches single records as XML. init
 * must run first. It merges the session properties into the connection info, configures the
 * connection, looks up the connection and query nodes, and then authenticates. Authentication
 * caches a login token in the connection node and copies it into the connection info. Every later
 * request, including the by-key fetch in getRecordXml, is invoked with that connection info.
 */
package NorriTor;

public class DynamicsGpClient 
{

	protected String loginOperation = "dynamicsgpLogin";
	protected String getRecordListOperation = "dynamicsgpGetRecordList";
	protected String getRecordByKeyOperation = "dynamicsgpGetRecordByKey";
	protected String deleteRecordOperation = "dynamicsgpDeleteRecord";
	protected String createRecordOperation = "dynamicsgpCreateRecord";
	protected String updateRecordOperation = "dynamicsgpUpdateRecord";
	protected String getTableColumnsOperation = "dynamicsgpadoGetTableColumns";
	/**
	 * Assigned by init; the same object is cast to ServiceInvoker to run both the login and by-key
	 * requests.
	 */
	protected HttpContext session;
	protected ColumnDefinition connectionInfo;
	protected LanguageService languageService;
	/**
	 * Caches the token values under underscore-prefixed keys; authenticate reads them first and
	 * overwrites them after a fresh login.
	 */
	protected ColumnDefinition connectionNode;
	protected ColumnDefinition queryNode;
	protected String tableName;
	/**
	 * %1$s is the table name and appears twice in each envelope format, so both envelope lengths
	 * grow by two characters per character of table name.
	 */
	protected static String getByKeyResponseFormat = "<Get%1$sByKeyResponse xmlns=\"http://schemas.microsoft.com/dynamics/gp/2010/01\"><Get%1$sByKeyResult xmlns:a=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.GP\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">";
	protected static String getByKeyResponseSuffixFormat = "</Get%1$sByKeyResult></Get%1$sByKeyResponse>";
	protected static String recordWrapperFormat = "<%1$s xmlns:a=\"http://schemas.datacontract.org/2004/07/Microsoft.Dynamics.GP\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">\n%2$s</%1$s>";

	protected void init(HttpContext session) throws ProviderException
	{
		this.session = session;
		connectionInfo = session.getConnectionInfo();
		CodecUtil.copyConnectionInfo(session.getProperties(), connectionInfo, false);
		ConnectionUtil.configure(session, connectionInfo);
		languageService = (LanguageService)session.getService("language.service");
		connectionNode = languageService.getNode("_connection");
		queryNode = languageService.getNode("_query");
		tableName = queryNode.getValue("table");
		// Must stay last: authenticate reads connectionNode and writes into connectionInfo, both
		// assigned above.
		authenticate();
	}
	
	private void authenticate() throws ProviderException
	{
		String identifier = connectionNode.getValue("_identifier");
		String issuerEntropy = connectionNode.getValue("_issuerentropy");
		String clientEntropy = connectionNode.getValue("_cliententropy");
		String securityContext = connectionNode.getValue("_securitycontext");
		String tokenId = connectionNode.getValue("_tokenId");
		String expires = connectionNode.getValue("_expires");
		
		// check if the token has expired
		String now = DateFormatter.now().format("yyyy-MM-dd'T'HH:mm:ss.fffZ");
		// compareTo orders the strings character by character, so this test relies on both
		// timestamps sharing one fixed-width layout; a null or empty expiry always forces a new
		// login.
		if (CodecUtil.isNullOrEmpty(expires) || now.compareTo(expires) > 0)
		{
			// generate a new token
			ServiceInvoker serviceInvoker = (ServiceInvoker)session;
			// Only the first returned row is read.
			ColumnDefinition[] loginRows = serviceInvoker.invoke(new DynamicsGpLogin(), connectionInfo);
			identifier = loginRows[0].getValue("gp:identifier");
			issuerEntropy = loginRows[0].getValue("gp:issuerentropy");
			clientEntropy = loginRows[0].getValue("gp:cliententropy");
			securityContext = loginRows[0].getValue("gp:securitycontext");
			tokenId = loginRows[0].getValue("gp:tokenid");
			expires = loginRows[0].getValue("gp:expires");
			connectionNode.setValue("_identifier", identifier);
			connectionNode.setValue("_issuerentropy", issuerEntropy);
			connectionNode.setValue("_cliententropy", clientEntropy);
			connectionNode.setValue("_securitycontext", securityContext);
			connectionNode.setValue("_tokenId", tokenId);
			connectionNode.setValue("_expires", expires);
		}

		// The expiry stays only in the connection node; the other five values go into the
		// connection info that later requests are invoked with.
		connectionInfo.setValue("identifier", identifier);
		connectionInfo.setValue("issuerentropy", issuerEntropy);
		connectionInfo.setValue("cliententropy", clientEntropy);
		connectionInfo.setValue("securitycontext", securityContext);
		connectionInfo.setValue("tokenId", tokenId);
	}

	// Fetches a record by key and strips the GetXByKey response envelope,
	// returning the inner record XML.
	protected String getRecordXml(String id, String table) throws ProviderException
	{
		connectionInfo.setValue("id", id);
		// The prefix is removed by length, not by parsing, so the response must begin with exactly
		// the formatted envelope for this table.
		String responseXml = ((ServiceInvoker)session).invoke(new GetRecordByKeyRequest(), connectionInfo)[0].getValue("gp:response").substring(String.format(getByKeyResponseFormat, table).length());
		// Example: for table Customer the suffix is 36 fixed characters plus 2 × 8, so the last 52
		// characters are cut.
		return responseXml.substring(0, responseXml.length() - String.format(getByKeyResponseSuffixFormat, table).length());
	}
}
