/*
 * Finds the connection node through the context's language service. It either copies that node's
 * settings into an operation's inputs under renamed keys or returns the node's connection id.
 */
package NorriTor;

/**
 * Connection values for the operations. A connection keeps its settings (Url, User, ProxyServer, ...)
 * and its id ("connectionobject") in its "_connection" node of the language service.
 */
public class ConnectionUtil {

	public static final String CONNECTION_ID = "connectionobject";

	/**
	 * Puts each setting of the connection into info under the input name the operations read: the
	 * setting's name in lower case, with "_" after a "proxy" or "firewall" prefix (ProxyServer gives
	 * proxy_server), and ProxyAutoDetect as proxy_auto. Names starting with "_" hold the token cache
	 * and are not copied.
	 */
	public static void configure(HttpContext context, ColumnDefinition info) throws ProviderException {
		ColumnDefinition settings = connectionNode(context);
		// ProxyServer becomes proxy_server and FirewallType becomes firewall_type. ProxyAutoDetect
		// is tested first, so it becomes proxy_auto rather than proxy_autodetect. The connection
		// id is copied as well.
		for (String setting : settings.getNames()) {
			String name = setting.toLowerCase();
			if (name.startsWith("_"))
				continue;
			if (name.equals("proxyautodetect"))
				name = "proxy_auto";
			else if (name.startsWith("proxy") || name.startsWith("firewall"))
				name = name.replaceFirst("^(proxy|firewall)", "$1_");
			info.setValue(name, settings.getValue(setting));
		}
	}

	/** The id of the connection the context runs on. */
	public static String getConnectionObject(HttpContext context) throws ProviderException {
		return connectionNode(context).getValue(CONNECTION_ID);
	}

	private static ColumnDefinition connectionNode(HttpContext context) {
		// The service is cast to LanguageService, so the context must offer one under this key.
		return ((LanguageService) context.getService("language.service")).getNode("_connection");
	}
}
