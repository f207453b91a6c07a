package cdata.jdbc.dynamicsgp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import NorriTor.GpServiceStub;

/** The driver as a JDBC user meets it through DriverManager, against the Dynamics GP stand-in. */
class DynamicsGPDriverTest {

	static GpServiceStub server;

	@BeforeAll
	static void start() throws Exception {
		server = new GpServiceStub(0, "CORP\\alice", "secret");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static String url(String more) {
		return "jdbc:dynamicsgp:Url=" + server.getUrl() + ";User=CORP\\alice;CompanyId=-1" + more;
	}

	@Test
	void driverRegistersAndTakesItsThreePrefixes() throws Exception {
		Class.forName("cdata.jdbc.dynamicsgp.DynamicsGPDriver");
		java.sql.Driver driver = DriverManager.getDriver("jdbc:dynamicsgp:");
		assertTrue(driver instanceof DynamicsGPDriver);
		for (String url : new String[] {"jdbc:dynamicsgp:User=a", "JDBC:CData:DynamicsGP:", "jdbc:rssbus:dynamicsgp:Password=p"})
			assertTrue(driver.acceptsURL(url), url);
		for (String url : new String[] {null, "jdbc:dynamicsgp://h", "jdbc:dynamicsgp:\\x", "jdbc:mysql:"})
			assertFalse(driver.acceptsURL(url), url);
		assertNull(driver.connect("jdbc:mysql://h/db", new Properties()));
		assertThrows(java.sql.SQLFeatureNotSupportedException.class, driver::getParentLogger);
	}

	@Test
	void propertyInfoListsEverySettingWithUrlValuesFirst() throws Exception {
		Properties info = new Properties();
		info.setProperty("timeout", "30");
		info.setProperty("user", "carol");
		DriverPropertyInfo[] props = new DynamicsGPDriver().getPropertyInfo("jdbc:dynamicsgp:User=bob;Password='a;b'", info);
		assertEquals(34, props.length);
		StringBuilder text = new StringBuilder();
		for (DriverPropertyInfo p : props)
			text.append('[').append(p.name).append('=').append(p.value).append(']');
		assertTrue(text.toString().startsWith("[autocache=false][cacheconnection=]"), text.toString());
		assertTrue(text.toString().contains("[password =a;b][proxyauthscheme=][proxyautodetect=True]"), text.toString());
		assertTrue(text.toString().endsWith("[timeout=30][url=][user =bob][verbosity=1]"), text.toString());
	}

	@Test
	void connectLogsInWithTheSettingsOfInfoAndUrl(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("gp.log");
		Properties info = new Properties();
		info.setProperty("Password", "wrong");
		info.setProperty("Log File", log.toString());
		info.setProperty("Verbosity", "1");
		try (Connection conn = DriverManager.getConnection(url(";Password=secret;Verbosity=3"), info)) {
			assertFalse(conn.isClosed());
			assertTrue(Files.readString(log).contains(" Request: <s:Envelope"));
		}
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url(";Password=wrong")));
		assertTrue(e.getMessage().startsWith("Failed to log into Dynamics GP Server, please check your settings."), e.getMessage());
		e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url(""), info));
		assertTrue(e.getMessage().contains("password is incorrect"), e.getMessage());
		assertEquals("Login failed: You must provide username password and url to login.",
				assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:dynamicsgp:User=a;Password=b")).getMessage());
	}
}
