/*
 * Runs logins and calls against one GpServiceStub server that is started for the whole class.
 * Requests reach it in two ways: directly, through ServiceContext.invoke on a node built by
 * connection(), and through the JDBC driver with DriverManager. The connection node is shared
 * state: a login writes _identifier, _expires and _tokenId into it, and later runs on the same
 * node either reuse that token or renew it. A SOCKS5 relay helper and a failure-message helper let
 * the tests check credentials, logging, and proxy and firewall settings.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Logging in to the Dynamics GP stand-in through the invoker, as DynamicsGpClient does. */
class DynamicsGpLoginTest {

	/**
	 * Shared by every test in the class, so sessions on the server last from one test to the next.
	 */
	static GpServiceStub server;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 picks a free port, and getUrl reports the real one; the tests expect only this
		// user and password to log in.
		server = new GpServiceStub(0, "CORP\\alice", "secret");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** A connection's settings as the driver sets them, with a _connection node; set pairs override. */
	static ColumnDefinition connection(String... pairs) {
		ColumnDefinition node = new ColumnDefinition();
		String[] settings = {"Url", server.getUrl(), "User", "CORP\\alice", "Password", "secret", "CompanyId", "1", "Timeout", "10",
				"Logfile", "", "Verbosity", "1", "ProxyAutoDetect", "True", "ProxyServer", "", "ProxyPort", "", "ProxyUser", "",
				"ProxyPassword", "", "ProxyAuthScheme", "", "ProxySSLType", "", "FirewallServer", "", "FirewallPort", "",
				"FirewallUser", "", "FirewallPassword", "", "FirewallType", "NONE"};
		for (int i = 0; i < settings.length; i += 2)
			node.setValue(settings[i], settings[i + 1]);
		// Pairs are applied after the defaults, so a repeated name replaces its default:
		// connection("Password", "wrong") keeps every other setting and changes only the password.
		for (int i = 0; i < pairs.length; i += 2)
			node.setValue(pairs[i], pairs[i + 1]);
		return node;
	}

	/** A GP call after the login: it fetches a customer by key. */
	static class Fetch extends ConnectorBase.Login {
		public void execute(HttpContext context) throws ProviderException {
			// init runs before getRecordXml, so the fetch is sent with the session that the login
			// sets up.
			init(context);
			// No test creates C1, so the server's does-not-exist error shows that the signed call
			// was accepted and answered.
			getRecordXml("C1", "Customer");
		}
	}

	/** Runs op on the connection as a statement does: a fresh record of inputs in a context with the language service. */
	static ColumnDefinition run(ColumnDefinition node, DynamicsGpClient op) throws ProviderException {
		ColumnDefinition query = new ColumnDefinition(), inputs = new ColumnDefinition();
		query.setValue("table", "Customers");
		inputs.setValue("gpobject", "Customer");
		// Answers _connection with the connection node and any other name with the query record.
		LanguageService language = name -> name.equals("_connection") ? node : query;
		// The cast picks the ColumnConsumer overload of invoke; connectionInfo is read from op
		// after the call returns.
		new ServiceContext(Map.of("language.service", language)).invoke((ColumnConsumer) op, inputs);
		return op.connectionInfo;
	}

	/** Connects through the driver with the settings in more and runs a SELECT. */
	static void select(String more) throws Exception {
		// The driver URL takes settings separated by semicolons, so more must begin with ";".
		try (Connection conn = DriverManager.getConnection("jdbc:dynamicsgp:Url=" + server.getUrl() + ";User=CORP\\alice;Password=secret;CompanyId=1" + more)) {
			conn.createStatement().executeQuery("SELECT * FROM Customer").close();
		}
	}

	interface Job { void run() throws Exception; }

	static void daemon(Job job) {
		// Exceptions end the thread quietly. Daemon threads keep a relay that never finishes from
		// holding the JVM open.
		Thread thread = new Thread(() -> { try { job.run(); } catch (Exception e) { } });
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Starts a SOCKS5 server on 127.0.0.1 (RFC 1928, CONNECT only) that lets in user u with password p
	 * (RFC 1929) and relays their connections. It adds each "user/password" it is given to logins and
	 * stops when no client has come for 5 s. Returns its port.
	 */
	static int socks5(List<String> logins) throws Exception {
		ServerSocket listener = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		// After 5 s without a client, accept throws, which ends the loop, and the
		// try-with-resources closes the listener.
		listener.setSoTimeout(5000);
		daemon(() -> {
			try (listener) {
				while (true) {
					Socket client = listener.accept();
					daemon(() -> {
						try (client) {
							DataInputStream in = new DataInputStream(client.getInputStream());
							OutputStream out = client.getOutputStream();
							// The greeting: the version byte is skipped, then a count byte gives
							// how many method bytes to discard.
							in.read();
							in.readFully(new byte[in.read()]);
							// The server always selects the username/password method, whatever
							// methods the client offered.
							out.write(new byte[] {5, 2});
							in.read();
							// The subnegotiation version byte is skipped; the user and the
							// password each come with a length byte in front, and they are joined
							// as "user/password".
							String login = new String(in.readNBytes(in.read())) + "/" + new String(in.readNBytes(in.read()));
							logins.add(login);
							// The status reports success only for the login "u/p".
							out.write(new byte[] {1, (byte) (login.equals("u/p") ? 0 : 1)});
							// Skips the version, command and reserved bytes; the address type then
							// sets the address size: 4 bytes for IPv4, 16 for IPv6, or a length
							// byte followed by a host name.
							in.readFully(new byte[3]);
							int type = in.read();
							byte[] address = in.readNBytes(type == 1 ? 4 : type == 4 ? 16 : in.read());
							int port = in.readUnsignedShort();
							// A host name is resolved by name; other address types are built from
							// the raw bytes.
							try (Socket target = type == 3 ? new Socket(new String(address), port) : new Socket(InetAddress.getByAddress(address), port)) {
								out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
								// One direction is copied on a new daemon thread and the other on
								// this thread, until the client stops sending.
								daemon(() -> target.getInputStream().transferTo(out));
								in.transferTo(target.getOutputStream());
							}
						}
					});
				}
			}
		});
		return listener.getLocalPort();
	}

	static String failure(ColumnDefinition node) {
		return assertThrows(ProviderException.class, () -> run(node, new ConnectorBase.Login())).getMessage();
	}

	@Test
	void loginReturnsTheTokenAndTheClientKeepsItUntilItExpires() throws Exception {
		ColumnDefinition info = new ColumnDefinition();
		// configure reads the settings through the language service into info, which
		// DynamicsGpLogin then uses.
		ConnectionUtil.configure(new ServiceContext(Map.of("language.service", (LanguageService) name -> connection())), info);
		ColumnDefinition[] rows = new ServiceContext(Map.of()).invoke(new DynamicsGpLogin(), info);
		assertEquals(1, rows.length);
		assertTrue(rows[0].getValue("gp:identifier").startsWith("urn:uuid:"));
		assertEquals(32, CodecUtil.decodeBase64(rows[0].getValue("gp:issuerentropy")).length);
		assertTrue(rows[0].getValue("gp:securitycontext").startsWith("uuid-"));
		assertTrue(rows[0].getValue("gp:tokenid").startsWith("uuid-"));
		// Both sides use the same fixed-width format, so string order matches time order, and
		// "greater" means the token expires later than now.
		assertTrue(rows[0].getValue("gp:expires").compareTo(DateFormatter.now().format("yyyy-MM-dd'T'HH:mm:ss.fffZ")) > 0);

		ColumnDefinition node = connection();
		ColumnDefinition first = run(node, new ConnectorBase.Login());
		String identifier = first.getValue("identifier");
		assertEquals(node.getValue("_identifier"), identifier);
		// A second login on the same node returns the same identifier, which shows the token is
		// kept on the node.
		assertEquals(identifier, run(node, new ConnectorBase.Login()).getValue("identifier"));
		// An _expires date in the past forces a fresh login, which brings a new identifier, new
		// client entropy and an updated _tokenId.
		node.setValue("_expires", "2000-01-01T00:00:00.000Z");
		ColumnDefinition renewed = run(node, new ConnectorBase.Login());
		assertNotEquals(identifier, renewed.getValue("identifier"));
		assertNotEquals(first.getValue("cliententropy"), renewed.getValue("cliententropy"));
		assertEquals(node.getValue("_tokenId"), renewed.getValue("tokenid"));
	}

	@Test
	void gpCallsAreSignedAndEncryptedWithTheSessionToken() throws Exception {
		ColumnDefinition node = connection();
		String message = assertThrows(QueryException.class, () -> run(node, new Fetch())).getMessage();
		assertTrue(message.endsWith("Server Error: The Customer C1 does not exist."), message);
		// With an identifier the server does not know, the response cannot be parsed, and the call
		// fails with that message.
		node.setValue("_identifier", "urn:uuid:unknown");
		message = assertThrows(QueryException.class, () -> run(node, new Fetch())).getMessage();
		assertTrue(message.contains("Parse error response failed"), message);
	}

	@Test
	void missingOrWrongCredentialsFail() {
		// Emptying any one of Url, User or Password gives the same message.
		for (String setting : new String[] {"Url", "User", "Password"})
			assertEquals("Login failed: You must provide username password and url to login.", failure(connection(setting, "")));
		String message = failure(connection("Password", "wrong"));
		assertTrue(message.startsWith("Failed to log into Dynamics GP Server, please check your settings.") && message.contains("password is incorrect"), message);
		// The same account name under a different domain is refused with the same wrong-password
		// message.
		assertTrue(failure(connection("User", "OTHER\\alice")).contains("password is incorrect"));
	}

	@Test
	void trafficIsLoggedFromVerbosity3(@TempDir Path dir) throws Exception {
		Path quiet = dir.resolve("quiet.log"), log = dir.resolve("gp.log");
		// At the default Verbosity of 1, no log file is created at all.
		run(connection("Logfile", quiet.toString()), new ConnectorBase.Login());
		assertFalse(Files.exists(quiet));
		run(connection("Logfile", log.toString(), "Verbosity", "3"), new ConnectorBase.Login());
		String text = Files.readString(log);
		assertTrue(text.contains(" Request: <s:Envelope") && text.contains(" Response: <s:Envelope") && text.contains("BinaryExchange"), text);
		// The same threshold applies through the driver: Verbosity 2 writes nothing, while
		// Verbosity 3 logs the GetCustomerList exchange without the password.
		select(";Logfile=" + quiet + ";Verbosity=2");
		assertFalse(Files.exists(quiet));
		select(";Logfile=" + dir.resolve("select.log") + ";Verbosity=3");
		text = Files.readString(dir.resolve("select.log"));
		assertTrue(text.matches("(?s).*Request: [^\\n]*IGPServices/GetCustomerList<.*Response: .*") && !text.contains("secret"), text);
		List<String> nonces = Pattern.compile("<c:Nonce>([^<]*)").matcher(text).results().map(m -> m.group(1)).toList();
		// The SELECT's logged exchanges must hold eight distinct nonce values.
		assertEquals(8, Set.copyOf(nonces).size(), text);
	}

	@Test
	void proxyAndFirewallSettingsReachTheTransport() throws Exception {
		// Nothing listens at the url's own port: the login gets through only by way of the proxy or tunnel.
		String port = server.getUrl().split(":|/")[4];
		String closed = "http://127.0.0.1:1/Dynamics/GPService/GPService";
		// The proxy is used with ProxyAutoDetect off, and the firewall is used with FirewallType
		// TUNNEL.
		run(connection("Url", closed, "ProxyAutoDetect", "false", "ProxyServer", "127.0.0.1", "ProxyPort", port), new ConnectorBase.Login());
		run(connection("Url", closed, "FirewallServer", "127.0.0.1", "FirewallPort", port, "FirewallType", "TUNNEL"), new ConnectorBase.Login());
		// With ProxyAutoDetect left at True, the same proxy settings do not get the login through.
		assertTrue(failure(connection("Url", closed, "ProxyServer", "127.0.0.1", "ProxyPort", port)).startsWith("Failed to log into"));
		ColumnDefinition noSslType = connection("Url", closed, "ProxyAutoDetect", "false", "ProxyServer", "127.0.0.1", "ProxyPort", port);
		// Leaving out the ProxySSLType key entirely still allows the proxied login.
		noSslType.remove("ProxySSLType");
		run(noSslType, new ConnectorBase.Login());
		List<String> logins = new CopyOnWriteArrayList<>();
		select(";FirewallType=SOCKS5;FirewallServer=127.0.0.1;FirewallPort=" + socks5(logins) + ";FirewallUser=u;FirewallPassword=p");
		// Every connection that reached the relay authenticated as u/p.
		assertEquals(Set.of("u/p"), Set.copyOf(logins));
	}
}
