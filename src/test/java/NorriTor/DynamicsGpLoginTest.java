package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Logging in to the Dynamics GP stand-in through the invoker, as DynamicsGpClient does. */
class DynamicsGpLoginTest {

	static GpServiceStub server;

	@BeforeAll
	static void start() throws Exception {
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
		for (int i = 0; i < pairs.length; i += 2)
			node.setValue(pairs[i], pairs[i + 1]);
		return node;
	}

	/** A GP call after the login: it fetches a customer by key. */
	static class Fetch extends ConnectorBase.Login {
		public void execute(HttpContext context) throws ProviderException {
			init(context);
			getRecordXml("C1", "Customer");
		}
	}

	/** Runs op on the connection as a statement does: a fresh record of inputs in a context with the language service. */
	static ColumnDefinition run(ColumnDefinition node, DynamicsGpClient op) throws ProviderException {
		ColumnDefinition query = new ColumnDefinition(), inputs = new ColumnDefinition();
		query.setValue("table", "Customers");
		inputs.setValue("gpobject", "Customer");
		LanguageService language = name -> name.equals("_connection") ? node : query;
		new ServiceContext(Map.of("language.service", language)).invoke((ColumnConsumer) op, inputs);
		return op.connectionInfo;
	}

	/** Connects through the driver with the settings in more and runs a SELECT. */
	static void select(String more) throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:dynamicsgp:Url=" + server.getUrl() + ";User=CORP\\alice;Password=secret;CompanyId=1" + more)) {
			conn.createStatement().executeQuery("SELECT * FROM Customer").close();
		}
	}

	static String failure(ColumnDefinition node) {
		return assertThrows(ProviderException.class, () -> run(node, new ConnectorBase.Login())).getMessage();
	}

	@Test
	void loginReturnsTheTokenAndTheClientKeepsItUntilItExpires() throws Exception {
		ColumnDefinition info = new ColumnDefinition();
		ConnectionUtil.configure(new ServiceContext(Map.of("language.service", (LanguageService) name -> connection())), info);
		ColumnDefinition[] rows = new ServiceContext(Map.of()).invoke(new DynamicsGpLogin(), info);
		assertEquals(1, rows.length);
		assertTrue(rows[0].getValue("gp:identifier").startsWith("urn:uuid:"));
		assertEquals(32, CodecUtil.decodeBase64(rows[0].getValue("gp:issuerentropy")).length);
		assertTrue(rows[0].getValue("gp:securitycontext").startsWith("uuid-"));
		assertTrue(rows[0].getValue("gp:tokenid").startsWith("uuid-"));
		assertTrue(rows[0].getValue("gp:expires").compareTo(DateFormatter.now().format("yyyy-MM-dd'T'HH:mm:ss.fffZ")) > 0);

		ColumnDefinition node = connection();
		ColumnDefinition first = run(node, new ConnectorBase.Login());
		String identifier = first.getValue("identifier");
		assertEquals(node.getValue("_identifier"), identifier);
		assertEquals(identifier, run(node, new ConnectorBase.Login()).getValue("identifier"));
		node.setValue("_expires", "2000-01-01T00:00:00.000Z");
		ColumnDefinition renewed = run(node, new ConnectorBase.Login());
		assertNotEquals(identifier, renewed.getValue("identifier"));
		assertEquals(node.getValue("_tokenId"), renewed.getValue("tokenid"));
	}

	@Test
	void gpCallsAreSignedAndEncryptedWithTheSessionToken() throws Exception {
		ColumnDefinition node = connection();
		String message = assertThrows(QueryException.class, () -> run(node, new Fetch())).getMessage();
		assertTrue(message.endsWith("Server Error: The Customer C1 does not exist."), message);
		node.setValue("_identifier", "urn:uuid:unknown");
		message = assertThrows(QueryException.class, () -> run(node, new Fetch())).getMessage();
		assertTrue(message.contains("Parse error response failed"), message);
	}

	@Test
	void missingOrWrongCredentialsFail() {
		for (String setting : new String[] {"Url", "User", "Password"})
			assertEquals("Login failed: You must provide username password and url to login.", failure(connection(setting, "")));
		String message = failure(connection("Password", "wrong"));
		assertTrue(message.startsWith("Failed to log into Dynamics GP Server, please check your settings.") && message.contains("password is incorrect"), message);
		assertTrue(failure(connection("User", "OTHER\\alice")).contains("password is incorrect"));
	}

	@Test
	void trafficIsLoggedFromVerbosity3(@TempDir Path dir) throws Exception {
		Path quiet = dir.resolve("quiet.log"), log = dir.resolve("gp.log");
		run(connection("Logfile", quiet.toString()), new ConnectorBase.Login());
		assertFalse(Files.exists(quiet));
		run(connection("Logfile", log.toString(), "Verbosity", "3"), new ConnectorBase.Login());
		String text = Files.readString(log);
		assertTrue(text.contains(" Request: <s:Envelope") && text.contains(" Response: <s:Envelope") && text.contains("BinaryExchange"), text);
		select(";Logfile=" + quiet + ";Verbosity=2");
		assertFalse(Files.exists(quiet));
		select(";Logfile=" + dir.resolve("select.log") + ";Verbosity=3");
		text = Files.readString(dir.resolve("select.log"));
		assertTrue(text.matches("(?s).*Request: [^\\n]*IGPServices/GetCustomerList<.*Response: .*") && !text.contains("secret"), text);
	}

	@Test
	void proxyAndFirewallSettingsReachTheTransport() throws Exception {
		// Nothing listens at the url's own port: the login gets through only by way of the proxy or tunnel.
		String port = server.getUrl().split(":|/")[4];
		String closed = "http://127.0.0.1:1/Dynamics/GPService/GPService";
		run(connection("Url", closed, "ProxyAutoDetect", "false", "ProxyServer", "127.0.0.1", "ProxyPort", port), new ConnectorBase.Login());
		run(connection("Url", closed, "FirewallServer", "127.0.0.1", "FirewallPort", port, "FirewallType", "TUNNEL"), new ConnectorBase.Login());
		assertTrue(failure(connection("Url", closed, "ProxyServer", "127.0.0.1", "ProxyPort", port)).startsWith("Failed to log into"));
	}
}
