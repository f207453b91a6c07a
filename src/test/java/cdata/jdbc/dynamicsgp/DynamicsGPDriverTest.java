/*
 * Drives the DynamicsGP JDBC driver end to end, through DriverManager and through sqlline, against
 * one GpServiceStub that serves the whole class. Every test logs in as CORP\alice with the
 * password secret. All tests share the stub's record store, so rows one test leaves behind are
 * seen by the tests that run after it, and several expected lists depend on which Ids each test
 * creates and deletes. url builds the connection strings, and column drains a result set into the
 * comma-joined text that most assertions compare.
 */
package cdata.jdbc.dynamicsgp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import NorriTor.GpServiceStub;
import sqlline.SqlLine;

/** The driver as a JDBC user meets it through DriverManager, against the Dynamics GP stand-in. */
class DynamicsGPDriverTest {

	/**
	 * Started once before all tests and stopped after them; all connections in the class reach
	 * this one instance and its records.
	 */
	static GpServiceStub server;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the stub take any free port, which url reads back through getUrl. The user
		// and password must match the ones the tests send, or every login fails.
		server = new GpServiceStub(0, "CORP\\alice", "secret");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static String url(String more) {
		// more is appended directly after CompanyId=-1, so a non-empty value must begin with ";",
		// as in url(";Password=secret"). The base URL carries no password, so each test chooses
		// whether to supply it through the URL or through info.
		return "jdbc:dynamicsgp:Url=" + server.getUrl() + ";User=CORP\\alice;CompanyId=-1" + more;
	}

	@Test
	void driverRegistersAndTakesItsPrefixInAnyCase() throws Exception {
		// Nothing here loads the driver class, so this lookup needs DynamicsGPDriver to be
		// registered with DriverManager already; a bare prefix is enough to select it.
		java.sql.Driver driver = DriverManager.getDriver("jdbc:dynamicsgp:");
		assertTrue(driver instanceof DynamicsGPDriver);
		for (String url : new String[] {"jdbc:dynamicsgp:User=a", "JDBC:DynamicsGP:Password=p"})
			assertTrue(driver.acceptsURL(url), url);
		// null is refused rather than throwing, and so are the prefix followed by "//" or by a
		// backslash, and the prefix of another driver.
		for (String url : new String[] {null, "jdbc:dynamicsgp://h", "jdbc:dynamicsgp:\\x", "jdbc:mysql:"})
			assertFalse(driver.acceptsURL(url), url);
		// For a URL the driver does not accept, connect returns null rather than throwing, which
		// lets DriverManager go on to try other drivers.
		assertNull(driver.connect("jdbc:mysql://h/db", new Properties()));
		assertThrows(java.sql.SQLFeatureNotSupportedException.class, driver::getParentLogger);
	}

	@Test
	void propertyInfoListsEverySettingWithUrlValuesFirst() throws Exception {
		Properties info = new Properties();
		info.setProperty("timeout", "30");
		info.setProperty("user", "carol");
		// The URL gives user=bob and info gives user=carol, and the later assertion expects bob,
		// so URL values win over info. The quoted value 'a;b' keeps its semicolon instead of
		// ending the setting there.
		DriverPropertyInfo[] props = new DynamicsGPDriver().getPropertyInfo("jdbc:dynamicsgp:User=bob;Password='a;b'", info);
		// One entry for each setting the driver knows, so adding or removing a setting changes
		// this count.
		assertEquals(34, props.length);
		StringBuilder text = new StringBuilder();
		for (DriverPropertyInfo p : props)
			text.append('[').append(p.name).append('=').append(p.value).append(']');
		// The entries come sorted by lower-cased name. The expected names "password " and "user "
		// carry a trailing space that the assertions require literally.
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
		// info holds a wrong Password and the URL holds the right one, and the login succeeds, so
		// the URL's value is the one used. The Log File named only in info still takes effect,
		// which is why the request envelope turns up in that file.
		try (Connection conn = DriverManager.getConnection(url(";Password=secret;Verbosity=3"), info)) {
			assertFalse(conn.isClosed());
			assertTrue(Files.readString(log).contains(" Request: <s:Envelope"));
		}
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url(";Password=wrong")));
		assertTrue(e.getMessage().startsWith("Failed to log into Dynamics GP Server, please check your settings."), e.getMessage());
		// Without a password in the URL, the wrong one from info is sent, and the stub's NTLM
		// failure text reaches the caller inside the SQLException message.
		e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url(""), info));
		assertTrue(e.getMessage().contains("password is incorrect"), e.getMessage());
		// With no Url setting, login fails with this exact message.
		assertEquals("Login failed: You must provide username password and url to login.",
				assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:dynamicsgp:User=a;Password=b")).getMessage());
	}

	/** The values of one column of the rows left in rs, joined with ",". */
	static String column(ResultSet rs, String name) throws SQLException {
		StringBuilder values = new StringBuilder();
		while (rs.next())
			values.append(values.length() == 0 ? "" : ",").append(rs.getString(name));
		assertFalse(rs.next());
		return values.toString();
	}

	@Test
	void statementsSelectInsertUpdateAndDeleteGpRecords() throws Exception {
		try (Connection conn = DriverManager.getConnection(url(";Password=secret")); Statement st = conn.createStatement()) {
			assertEquals(1, st.executeUpdate("INSERT INTO Customer (Id, Name, ClassId) VALUES ('J1', 'Alpha', 'RETAIL')"));
			// ClassId is left out here, so the record is created without it.
			assertEquals(1, st.executeUpdate("INSERT INTO Customer (Id, Name) VALUES ('J2', 'Beta')"));
			assertEquals(1, st.executeUpdate("UPDATE Customer SET Comment1 = 'vip' WHERE Id = 'J1'"));
			ResultSet rs = st.executeQuery("SELECT * FROM Customer WHERE Id = 'J1'");
			// SELECT * returns the table's columns in a fixed order, with Comment1 fourth.
			assertEquals("Comment1", rs.getMetaData().getColumnName(4));
			assertSame(st, rs.getStatement());
			assertTrue(rs.next());
			assertEquals("J1 Alpha RETAIL vip", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
			assertTrue(st.execute("SELECT Name, Id FROM Customer"));
			// After execute runs a query, the update count is -1, as JDBC requires when the
			// current result is a result set.
			assertEquals(-1, st.getUpdateCount());
			assertEquals("Name", st.getResultSet().getMetaData().getColumnName(1));
			// Expects only J1 and J2. preparedStatementsBindEachMarkerToItsOwnValue leaves P1 and
			// P3 in the shared store, so this holds only if this test runs before that one.
			assertEquals("J1,J2", column(st.getResultSet(), "Id"));
			assertEquals(1, st.executeUpdate("DELETE FROM Customer WHERE Id = 'J1'"));
			// Once J1 is deleted, a lookup by its Id ends in an SQLException carrying the
			// service's fault text, not in an empty result.
			assertTrue(assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM Customer WHERE Id = 'J1'")).getMessage().endsWith("The Customer J1 does not exist."));
			assertEquals("Unexpected end of statement.", assertThrows(SQLException.class, () -> st.execute("SELECT * FROM Customer WHERE")).getMessage());
			assertThrows(SQLFeatureNotSupportedException.class, () -> st.execute("DROP TABLE Customer"));
			// executeUpdate refuses a statement that produces rows, with this exact message.
			assertEquals("The statement returns a result set.", assertThrows(SQLException.class, () -> st.executeUpdate("SELECT * FROM Customer")).getMessage());
			assertSame(conn, st.getConnection());
			rs.close();
			assertTrue(rs.isClosed());
		}
	}

	@Test
	void preparedStatementsBindEachMarkerToItsOwnValue() throws Exception {
		try (Connection conn = DriverManager.getConnection(url(";Password=secret"))) {
			PreparedStatement insert = conn.prepareStatement("INSERT INTO Customer (Id, Name, ClassId) VALUES (?, ?, ?)");
			// "O'Brien" holds a quote, so the bound value must reach the service intact; the check
			// on Name at 142 depends on this.
			for (String[] row : new String[][] {{"P1", "O'Brien", "RETAIL"}, {"P2", "Oslo", "RETAIL"}, {"P3", "Otto", "WHOLE"}}) {
				for (int i = 0; i < 3; i++)
					insert.setString(i + 1, row[i]);
				assertEquals(1, insert.executeUpdate());
			}
			PreparedStatement select = conn.prepareStatement("SELECT Id, Name FROM Customer WHERE Id = ?");
			select.setString(1, "P1");
			assertEquals("O'Brien", column(select.executeQuery(), "Name"));
			// After clearParameters the marker is bound again with setObject and a String, which
			// must behave like setString.
			select.clearParameters();
			select.setObject(1, "P2");
			assertEquals("Oslo", column(select.executeQuery(), "Name"));
			PreparedStatement like = conn.prepareStatement("SELECT Id FROM Customer WHERE Name LIKE ? AND ClassId = ?");
			like.setString(1, "O%");
			like.setString(2, "RETAIL");
			// Both filters apply: P3 starts with O but its ClassId is WHOLE, so only P1 and P2
			// remain.
			assertEquals("P1,P2", column(like.executeQuery(), "Id"));
			PreparedStatement update = conn.prepareStatement("UPDATE Customer SET Comment1 = ? WHERE Id = ?");
			update.setString(1, "vip");
			update.setString(2, "P3");
			// An UPDATE produces no result set, so execute returns false.
			assertFalse(update.execute());
			PreparedStatement delete = conn.prepareStatement("DELETE FROM Customer WHERE Id = ?");
			delete.setString(1, "P2");
			assertEquals(1, delete.executeUpdate());
			// P2 was just deleted, and J2 is named Beta, so only P1 and P3 match 'O%'.
			assertEquals("P1,P3", column(conn.createStatement().executeQuery("SELECT Id FROM Customer WHERE Name LIKE 'O%'"), "Id"));
			assertEquals("vip", column(conn.createStatement().executeQuery("SELECT Comment1 FROM Customer WHERE Id = 'P3'"), "Comment1"));
			PreparedStatement order = conn.prepareStatement("INSERT INTO SalesOrder (Id, CustomerId, Lines) VALUES (?, ?, ?)");
			order.setString(1, "PO1");
			order.setString(2, "P1");
			// The order's lines are passed as XML text in the Lines column. The PEN line gives no
			// Quantity.
			order.setString(3, "<SalesOrderLines><Row><ItemId>PEN</ItemId></Row></SalesOrderLines>");
			order.executeUpdate();
			// A literal 'CAP' sits between the markers, so marker 2 binds Quantity: markers are
			// counted only among the "?" signs, not among all values.
			PreparedStatement line = conn.prepareStatement("INSERT INTO SalesOrderLines (SalesOrderId, ItemId, Quantity) VALUES (?, 'CAP', ?)");
			line.setString(1, "PO1");
			line.setInt(2, 3);
			line.executeUpdate();
			select = conn.prepareStatement("SELECT ItemId, Quantity FROM SalesOrderLines WHERE SalesOrderId = ?");
			select.setString(1, "PO1");
			ResultSet rs = select.executeQuery();
			assertSame(select, rs.getStatement());
			assertEquals("PEN,CAP", column(rs, "ItemId"));
			// Executes the query again for a fresh result set, because column consumed the
			// previous one. PEN had no Quantity, so its value reads as null.
			assertEquals("null,3", column(select.executeQuery(), "Quantity"));
		}
	}

	@Test
	void aColumnAliasNamesItsResultColumn() throws Exception {
		try (Connection conn = DriverManager.getConnection(url(";Password=secret"))) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT Id AS remaining, Name FROM Customer");
			// getColumnLabel gives the alias for an aliased column and the column name for the
			// others.
			assertEquals("remaining Name", rs.getMetaData().getColumnLabel(1) + " " + rs.getMetaData().getColumnLabel(2));
		}
	}

	@Test
	void metaDataListsTheShippedTablesAndTheirColumns() throws Exception {
		try (Connection conn = DriverManager.getConnection(url(";Password=secret"))) {
			DatabaseMetaData meta = conn.getMetaData();
			assertSame(conn, meta.getConnection());
			// The pattern "%" lists all four tables, in name order.
			assertEquals("Customer,CustomerAddress,SalesOrder,SalesOrderLines", column(meta.getTables(null, null, "%", null), "TABLE_NAME"));
			// "customer%" matches regardless of case; with the type filter TABLE, both Customer
			// tables are still listed.
			assertEquals("Customer,CustomerAddress", column(meta.getTables(null, null, "customer%", new String[] {"TABLE"}), "TABLE_NAME"));
			assertEquals("Id,SalesOrderId,ItemId,Quantity", column(meta.getColumns(null, null, "SalesOrderLines", "%"), "COLUMN_NAME"));
			// "_" matches any one character, so "Sales_rder%" matches both SalesOrder and
			// SalesOrderLines. Each has an Id column, and the second row is the Id of
			// SalesOrderLines.
			ResultSet rs = meta.getColumns(null, null, "Sales_rder%", "Id");
			assertTrue(rs.next() && rs.next());
			// Column 4 of a getColumns result is COLUMN_NAME in JDBC.
			assertEquals("SalesOrderLines Id int " + Types.INTEGER, rs.getString("TABLE_NAME") + " " + rs.getString(4) + " " + rs.getString("TYPE_NAME") + " " + rs.getInt("DATA_TYPE"));
		}
	}

	@Test
	void sqllineConnectsListsTablesAndRunsStatements() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SqlLine sqlline = new SqlLine();
		// Output and errors go to one buffer, so the check for "Error" also catches messages
		// sqlline writes to its error stream.
		sqlline.setOutputStream(out);
		sqlline.setErrorStream(out);
		String script = "!tables\n!columns SalesOrderLines\nINSERT INTO Customer (Id, Name) VALUES ('Q1', 'Quill');\n"
				+ "UPDATE Customer SET Comment1 = 'new' WHERE Id = 'Q1';\nSELECT Id, Name, Comment1 FROM Customer WHERE Id = 'Q1';\n"
				+ "DELETE FROM Customer WHERE Id = 'Q1';\n!quit\n";
		// The script is fed as standard input, and the final false means no history is saved. The
		// user and password are given as options rather than in the URL.
		SqlLine.Status status = sqlline.begin(new String[] {"-u", url(""), "-n", "CORP\\alice", "-p", "secret",
				"--maxWidth=300"}, new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), false);
		String text = out.toString(StandardCharsets.UTF_8);
		assertEquals(SqlLine.Status.OK, status, text);
		assertFalse(text.contains("Error"), text);
		// In !columns, Quantity shows a DATA_TYPE of 3, the value of java.sql.Types.DECIMAL, and
		// the type name decimal.
		assertTrue(text.contains("| SalesOrderLines | TABLE ") && text.matches("(?s).*\\| SalesOrderLines \\| Quantity +\\| 3 +\\| decimal .*"), text);
		// The INSERT, UPDATE and DELETE each print "1 row affected", so splitting on that text
		// gives four parts.
		assertTrue(text.contains("| Q1 | Quill | new      |") && text.split("1 row affected").length == 4, text);
	}
}
