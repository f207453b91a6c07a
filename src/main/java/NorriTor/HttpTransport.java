/*
 * Sends text bodies by POST with HttpURLConnection, choosing the route and credentials from the
 * settings made through the setters. post opens a new connection on each call: proxy() picks the
 * route, and a per-connection Authenticator answers server and proxy challenges. The response code
 * is kept in status, and every request and response is reported to the listeners. config either
 * stores a Proxy-Authorization token or runs a two-leg WS-Trust exchange with NTLM through
 * exchange and post. That exchange needs url, user and password to be set first.
 */
package NorriTor;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Posts messages over HTTP (java.net.HttpURLConnection), directly, through a proxy or through a
 * firewall. Authentication schemes: 0 basic, 1 digest, 2 proprietary (the token set with
 * config("ProxyAuthorization=...")), 3 none, 4 NTLM, 5 negotiate; the JDK answers the server's or
 * proxy's challenge with the user and password for basic, digest and NTLM. Firewall types: 0 none,
 * 1 tunnel (an HTTP proxy), 2 SOCKS4 and 3 SOCKS5 (the JDK picks the SOCKS version); the JDK asks
 * the default Authenticator for SOCKS credentials, so a SOCKS firewall's user and password are
 * given there, for that firewall's host and port only (see socksLogin).
 * Proxy SSL types (0 auto, 1 always, 2 never, 3 tunnel) are kept; the JDK tunnels https through
 * a proxy and sends http to it as it is, which is what auto means.
 */
public class HttpTransport {

	/**
	 * The format arguments are: 1 the action (RST or RSTR), 2 a fresh message id, 3 the target
	 * url, 4 the body element, 5 the negotiation context and 6 the base64 NTLM token.
	 */
	private static final String NEGOTIATION = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header><a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/%1$s/Issue</a:Action><a:MessageID>urn:uuid:%2$s</a:MessageID><a:To s:mustUnderstand=\"1\">%3$s</a:To></s:Header><s:Body><t:%4$s Context=\"%5$s\" xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><t:TokenType>http://schemas.xmlsoap.org/ws/2005/02/sc/sct</t:TokenType><t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType><t:KeySize>256</t:KeySize><t:BinaryExchange ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/trust/spnego\" EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">%6$s</t:BinaryExchange></t:%4$s></s:Body></s:Envelope>";

	private String url, user, password, contentType, proxyAuthorization;
	private String proxyHost, proxyUser, proxyPassword, firewallHost, firewallUser, firewallPassword;
	/**
	 * timeout is in seconds. The scheme and type numbers are those listed for the class.
	 */
	private int timeout, authScheme, proxyPort, proxyAuthScheme, proxySsl, firewallPort, firewallType;
	/**
	 * The response code of the last post that got one. It is 0 before any post, and a post that
	 * fails before a response leaves the old value.
	 */
	private int status;
	/**
	 * Counts the packets handed to listeners across every post of this transport.
	 */
	private long sequence;
	private final ArrayList<HttpEventListener> listeners = new ArrayList<>();
	/** The user and password of each SOCKS firewall, by "host:port". */
	private static final Map<String, PasswordAuthentication> socksLogins = new ConcurrentHashMap<>();

	public void setUrl(String url) { this.url = url; }
	public void setUser(String user) { this.user = user; }
	public void setPassword(String password) { this.password = password; }
	public void setContentType(String contentType) { this.contentType = contentType; }
	/** Seconds; 0 waits for ever. */
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public void setAuthScheme(int authScheme) { this.authScheme = authScheme; }
	public void setProxy(String host, int port) { proxyHost = host; proxyPort = port; }
	public void setProxyAuthScheme(int scheme) { proxyAuthScheme = scheme; }
	public void setProxyUser(String user) { proxyUser = user; }
	public void setProxyPassword(String password) { proxyPassword = password; }
	public void setProxySSL(int type) { proxySsl = type; }
	public void setFirewallHost(String host) { firewallHost = host; }
	public void setFirewallPort(int port) { firewallPort = port; }
	public void setFirewallUser(String user) { firewallUser = user; }
	public void setFirewallPassword(String password) { firewallPassword = password; }
	public void setFirewallType(int type) { firewallType = type; }

	public void resetFirewall() {
		// proxy() then falls back to a direct connection unless a proxy host is set. A SOCKS login
		// already kept by socksLogin stays kept.
		firewallHost = firewallUser = firewallPassword = null;
		firewallPort = firewallType = 0;
	}

	public void addListener(HttpEventListener listener) {
		listeners.add(listener);
	}

	public void dispose() {
		// Only the listeners are released; all settings stay.
		listeners.clear();
	}

	/** The HTTP status of the last post. */
	public int getStatus() {
		return status;
	}

	/**
	 * "ProxyAuthorization=token" sends token as the Proxy-Authorization header. "SpnegoSecurityData"
	 * proves the user's credentials to the server (NTLM inside a WS-Trust negotiation) and returns the
	 * security context token it issues as "key;id;identifier;expires;context": its key (base64), its
	 * u:Id, its Identifier, its expiry and the negotiation's context.
	 */
	public String config(String setting) throws ProviderException {
		if (setting.startsWith("ProxyAuthorization=")) {
			// Everything after the first = is kept, so a token may contain = itself. For example,
			// ProxyAuthorization=Basic YQ== keeps Basic YQ==.
			proxyAuthorization = setting.substring(setting.indexOf('=') + 1);
			return "";
		}
		if (!setting.equals("SpnegoSecurityData"))
			throw new ProviderException("HttpTransport", "Unknown setting: " + setting);
		// For DOM\bob the name is bob and the domain DOM. For bob@dom the name is bob and the
		// domain dom. Otherwise the whole user is the name and the domain is empty. A backslash
		// wins over @.
		int slash = user.indexOf('\\'), at = user.indexOf('@');
		String name = slash >= 0 ? user.substring(slash + 1) : at >= 0 ? user.substring(0, at) : user;
		String domain = slash >= 0 ? user.substring(0, slash) : at >= 0 ? user.substring(at + 1) : "";
		// One context is made per negotiation, used in both legs, and returned as the last field.
		String context = "uuid-" + UUID.randomUUID() + "-1";
		try {
			// The JDK's NTLM SASL client asks for the name, realm and password through this
			// handler; the domain is given as the realm.
			SaslClient ntlm = Sasl.createSaslClient(new String[] {"NTLM"}, null, "HTTP", new URL(url).getHost(), null, callbacks -> {
				for (Callback callback : callbacks) {
					if (callback instanceof NameCallback)
						((NameCallback) callback).setName(name);
					else if (callback instanceof RealmCallback)
						((RealmCallback) callback).setText(domain);
					else if (callback instanceof PasswordCallback)
						((PasswordCallback) callback).setPassword(password.toCharArray());
				}
			});
			// Paths match elements by local name under the first child of the Body, so any
			// namespace prefix the server uses still matches.
			String rstr = "/*/*[local-name()='Body']/*/*[local-name()='";
			// First leg: the client's opening NTLM message, made from an empty challenge. The
			// server's reply carries its challenge in BinaryExchange.
			Document reply = exchange("RST", "RequestSecurityToken", context, ntlm.evaluateChallenge(new byte[0]));
			XPath xpath = XPathFactory.newInstance().newXPath();
			byte[] challenge = CodecUtil.decodeBase64(xpath.evaluate(rstr + "BinaryExchange']", reply));
			// Second leg: the NTLM answer to that challenge. The reply carries the security
			// context token and its proof key.
			reply = exchange("RSTR", "RequestSecurityTokenResponse", context, ntlm.evaluateChallenge(challenge));
			String token = rstr + "RequestedSecurityToken']/*[local-name()='SecurityContextToken']";
			// XPath string evaluation gives an empty string for a missing element, so a missing
			// field leaves an empty slot between the semicolons.
			return xpath.evaluate(rstr + "RequestedProofToken']/*[local-name()='BinarySecret']", reply) + ";"
					+ xpath.evaluate(token + "/@*[local-name()='Id']", reply) + ";"
					+ xpath.evaluate(token + "/*[local-name()='Identifier']", reply) + ";"
					+ xpath.evaluate(rstr + "Lifetime']/*[local-name()='Expires']", reply) + ";" + context;
		} catch (ProviderException e) {
			// Errors already raised by exchange or post pass on unchanged, so the server's fault
			// reason is not prefixed a second time.
			throw e;
		} catch (Exception e) {
			throw new ProviderException("HttpTransport", "Negotiation failed: " + CodecUtil.getErrorMessage(e), e);
		}
	}

	/** Posts one leg of the negotiation; a fault fails with the server's reason. */
	private Document exchange(String action, String element, String context, byte[] token) throws Exception {
		// Each leg gets its own MessageID, and the token is sent as base64.
		String reply = post(String.format(NEGOTIATION, action, UUID.randomUUID(), url, element, context, CodecUtil.encodeBase64(token)));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// The reply is parsed before the status is checked. A failure body that is not XML
		// therefore fails as a parse error, which config reports as a failed negotiation.
		Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(reply)));
		// Any status other than 200 is a failure. The SOAP fault's Reason text is used when the
		// server gives one, and otherwise the status number.
		if (status != 200) {
			String reason = XPathFactory.newInstance().newXPath().evaluate("//*[local-name()='Reason']/*[local-name()='Text']", document);
			throw new ProviderException("HttpTransport", CodecUtil.isNullOrEmpty(reason) ? "HTTP status " + status : reason);
		}
		return document;
	}

	/** Posts body to the url and returns the response body, whatever the status. */
	public String post(String body) throws ProviderException {
		try {
			// The route is chosen again for every post, so setter changes take effect on the next
			// call.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy());
			connection.setAuthenticator(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					// A server request gets the user, unless the scheme is 3, which means none. A
					// proxy request gets the proxy user, unless its scheme is 2 or 3. Without a
					// proxy host, the proxy asking is the tunnel firewall, which gets the firewall
					// user.
					boolean proxied = getRequestorType() == RequestorType.PROXY;
					String name = !proxied ? (authScheme == 3 ? null : user)
							: proxyHost != null ? (proxyAuthScheme == 2 || proxyAuthScheme == 3 ? null : proxyUser) : firewallUser;
					String secret = !proxied ? password : proxyHost != null ? proxyPassword : firewallPassword;
					// Returning null declines the challenge. A missing password is sent as an
					// empty one.
					return name == null ? null : new PasswordAuthentication(name, secret == null ? new char[0] : secret.toCharArray());
				}
			});
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// For example, a timeout of 30 becomes 30000 ms; 0 leaves the connection without a
			// limit.
			connection.setConnectTimeout(timeout * 1000);
			connection.setReadTimeout(timeout * 1000);
			if (contentType != null)
				connection.setRequestProperty("Content-Type", contentType);
			if (proxyAuthorization != null)
				connection.setRequestProperty("Proxy-Authorization", proxyAuthorization);
			byte[] request = CodecUtil.toBytes(body);
			// The request is logged before it is written, so listeners see it even when sending
			// fails.
			log(0, request);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request);
			}
			status = connection.getResponseCode();
			// A status of 400 or more has its body in the error stream. That stream can be null
			// when there is no body, and the response is then empty.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] response = in == null ? new byte[0] : in.readAllBytes();
			log(1, response);
			// The body is returned whatever the status; callers read getStatus to tell success
			// from failure.
			return CodecUtil.bytesToString(response);
		} catch (Exception e) {
			// Every failure, from opening to reading, becomes a ProviderException with the
			// underlying message.
			throw new ProviderException("HttpTransport", CodecUtil.getErrorMessage(e), e);
		}
	}

	/** The proxy, else the firewall (its port defaults to 80 for a tunnel, 1080 for SOCKS), else none. */
	private Proxy proxy() {
		// An HTTP proxy host takes precedence over any firewall setting.
		if (!CodecUtil.isNullOrEmpty(proxyHost))
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
		// A firewall is used only when it has both a host and a nonzero type.
		if (CodecUtil.isNullOrEmpty(firewallHost) || firewallType == 0)
			return Proxy.NO_PROXY;
		// For example, a tunnel with port 0 uses 80, and SOCKS4 or SOCKS5 with port 0 uses 1080.
		int port = firewallPort != 0 ? firewallPort : firewallType == 1 ? 80 : 1080;
		// Only a SOCKS firewall with a user is registered here. A tunnel's credentials come from
		// the per-connection Authenticator as a proxy request.
		if (firewallType != 1 && !CodecUtil.isNullOrEmpty(firewallUser))
			socksLogin(firewallHost + ":" + port, new PasswordAuthentication(firewallUser, firewallPassword == null ? new char[0] : firewallPassword.toCharArray()));
		return new Proxy(firewallType == 1 ? Proxy.Type.HTTP : Proxy.Type.SOCKS, new InetSocketAddress(firewallHost, port));
	}

	/**
	 * Keeps the login for the SOCKS firewall at address. The first sets a default Authenticator that
	 * answers the JDK's "SOCKS5" requests for the addresses kept and hands every other request to
	 * the default Authenticator before it, if any.
	 */
	private static synchronized void socksLogin(String address, PasswordAuthentication login) {
		// Synchronized, and keyed on an empty map, so only the first login ever installs the
		// default Authenticator.
		if (socksLogins.isEmpty()) {
			Authenticator before = Authenticator.getDefault();
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					// The key is built as host:port, the same form proxy() uses, so the host must
					// match the firewall host as it was given.
					PasswordAuthentication kept = "SOCKS5".equals(getRequestingProtocol()) ? socksLogins.get(getRequestingHost() + ":" + getRequestingPort()) : null;
					// Requests that do not match are passed on, with all their details, to the
					// Authenticator that was the default before. With none, they get no
					// credentials.
					return kept != null || before == null ? kept : before.requestPasswordAuthenticationInstance(getRequestingHost(), getRequestingSite(),
							getRequestingPort(), getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(), getRequestingURL(), getRequestorType());
				}
			});
		}
		// A later login for the same address replaces the earlier one.
		socksLogins.put(address, login);
	}

	private void log(int direction, byte[] packet) {
		// Direction 0 is a request and 1 is a response. The sequence number advances once for each
		// listener that is called.
		for (HttpEventListener listener : listeners)
			listener.logPacket(direction, sequence++, packet.length, packet);
	}
}
