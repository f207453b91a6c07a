/*
 * Starts one GpServiceStub and registers a single connection node under the id "gp-tables" for the
 * whole class. run turns each SQL string into a call: it parses the text, builds a QueryNode from
 * the table's columns and the parameters, copies the WHERE pairs into the table's inputs, picks an
 * operation by statement type and invokes it through a context. Records stay on the shared server
 * between tests, so each test uses keys of its own.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GP table operations run as a statement runs them: the parsed SQL gives a lazy _query node
 * (GpQueryXmlBuilder), the table's settings and the WHERE pairs are the inputs, and the operation
 * goes through the context and invoker to the GP stand-in. Each test makes the records it reads.
 */
class GpTablesTest {

	static GpServiceStub server;
	/**
	 * The same node answers _connection in every context and is registered under CONNECTION_ID, so
	 * TableColumnsAction can find it by connectionobject.
	 */
	static final ColumnDefinition connection = new ColumnDefinition();

	@BeforeAll
	static void start() throws Exception {
		server = new GpServiceStub(0, "CORP\\alice", "secret");
		String[] settings = {"Url", server.getUrl(), "User", "CORP\\alice", "Password", "secret", "CompanyId", "1", "Timeout", "10",
				"ProxyAutoDetect", "True", "ProxySSLType", "", ConnectionUtil.CONNECTION_ID, "gp-tables"};
		for (int i = 0; i < settings.length; i += 2)
			connection.setValue(settings[i], settings[i + 1]);
		// Registration must come before any test runs; stop undoes it.
		DbConnection.register("gp-tables", connection);
	}

	@AfterAll
	static void stop() {
		DbConnection.unregister("gp-tables");
		server.stop();
	}

	static ServiceContext context(ColumnDefinition query) {
		return new ServiceContext(Map.of("language.service", (LanguageService) name -> name.equals("_connection") ? connection : query));
	}

	/** Runs one statement; parameters are marker, value pairs. */
	static ColumnDefinition[] run(String sql, String... parameters) throws Exception {
		SqlStatement statement = SqlStatement.parseText(sql);
		String table = statement.parsedAlias.tableName;
		List<ValueMapping> values = new java.util.ArrayList<>();
		// Parameters come in marker, value pairs, such as "@class", "RETAIL".
		for (int i = 0; i < parameters.length; i += 2)
			values.add(new ValueMapping(parameters[i], parameters[i + 1]));
		QueryNode query = new QueryNode(new QueryContext(statement, SchemaLoader.getColumns(table, false), values));
		ColumnDefinition inputs = SchemaLoader.getTable(table);
		// The WHERE pairs become inputs, so operations see key values such as Id as ordinary
		// inputs.
		query.putWhereValues(inputs);
		// DELETE, and any other type, goes to SalesLineDeleter, which the tests use to delete both
		// whole records and single lines.
		ColumnConsumer op = switch (statement.getType()) {
			case SELECT -> new GpSelectOperation();
			case INSERT -> new InsertLinesAction();
			case UPDATE -> new UpdateLineItem();
			default -> new SalesLineDeleter();
		};
		return context(query).invoke(op, inputs);
	}

	static String failure(String sql) {
		return assertThrows(ProviderException.class, () -> run(sql)).getMessage();
	}

	/** The values of one column of the rows, joined with ",". */
	static String column(ColumnDefinition[] rows, String name) throws ProviderException {
		StringBuilder values = new StringBuilder();
		for (ColumnDefinition row : rows)
			values.append(values.length() == 0 ? "" : ",").append(row.getValue(name));
		return values.toString();
	}

	static ColumnDefinition[] columns(String... inputs) throws ProviderException {
		ColumnDefinition params = new ColumnDefinition();
		for (int i = 0; i < inputs.length; i += 2)
			params.setValue(inputs[i], inputs[i + 1]);
		return context(new ColumnDefinition()).invoke(new TableColumnsAction(), params);
	}

	@Test
	void tableColumnsListsTheSchemaOfTheTable() throws Exception {
		ColumnDefinition[] columns = columns("connectionobject", "gp-tables", "query:table", "salesorderlines");
		assertEquals("Id,SalesOrderId,ItemId,Quantity", column(columns, "columnname"));
		// Only Id is marked as a subkey of SalesOrderLines.
		assertEquals("true,null,null,null", column(columns, "other:issubkey"));
		assertEquals("quantity_value", columns[3].getValue("other:gpitem"));
		// With listpseudocolumns set to true, Customer reports no columns.
		assertEquals(0, columns("connectionobject", "gp-tables", "query:table", "Customer", "listpseudocolumns", "true").length);
		String[][] refused = {{"connectionobject", "gp-tables", "query:table", "Customer", "sysresults", "false"}, {"connectionobject", "gp-tables"},
				{"connectionobject", "gp-tables", "query:table", "Vendor"}, {"connectionobject", "closed", "query:table", "Customer"}};
		String[] messages = {"getTableColumns", "The table must be specified to get table columns.", "The table Vendor does not exist.",
				"The connection closed is not open."};
		// Each refused input set is paired with its message, and every message starts with "Unable
		// to get table columns. ".
		for (int i = 0; i < refused.length; i++) {
			String[] inputs = refused[i];
			assertEquals("Unable to get table columns. " + messages[i], assertThrows(ProviderException.class, () -> columns(inputs)).getMessage());
		}
	}

	@Test
	void selectListsSummariesByCriteriaOrGetsARecordByKey() throws Exception {
		run("INSERT INTO Customer (Id, Name, ClassId) VALUES ('S1', 'Alpha', 'RETAIL')");
		run("INSERT INTO Customer (Id, Name, ClassId) VALUES ('S2', 'Alder', 'USA')");
		run("INSERT INTO Customer (Id, Name, ClassId) VALUES ('S3', 'Beta', 'RETAIL')");
		// LIKE 'al%' matches both Alpha and Alder without regard to case, and ClassId = RETAIL
		// narrows the result to S1.
		ColumnDefinition[] rows = run("SELECT * FROM Customer WHERE Name LIKE 'al%' AND ClassId = @class", "@class", "RETAIL");
		assertEquals("S1", column(rows, "Id"));
		assertEquals("Alpha", column(rows, "Name"));
		// A lookup by key returns the whole record, so ClassId is present even though only Name
		// was selected.
		rows = run("SELECT Name FROM Customer WHERE Id = 'S2'");
		assertEquals("Alder", column(rows, "Name"));
		assertEquals("USA", column(rows, "ClassId"));
	}

	@Test
	void selectRefusesWhatDynamicsGpCannotAnswer() {
		String unsupported = "GROUP BY, ORDER BY, and JOIN are not supported for Dynamics GP.";
		assertEquals(unsupported, failure("SELECT Name FROM Customer GROUP BY Name"));
		assertEquals(unsupported, failure("SELECT * FROM Customer ORDER BY Name"));
		assertEquals(unsupported, failure("SELECT * FROM Customer c JOIN SalesOrder o ON c.Id = o.CustomerId"));
		assertEquals("Logic operator 'Or' is not supported for Dynamics GP.", failure("SELECT * FROM Customer WHERE Name = 'A' OR Name = 'B'"));
		assertEquals("The column Comment1 is not searchable.", failure("SELECT * FROM Customer WHERE Comment1 = 'x'"));
		// CustomerAddress cannot be searched by other columns; its key must be given.
		assertEquals("The key must be specified in the WHERE clause.", failure("SELECT * FROM CustomerAddress WHERE City = 'Oslo'"));
	}

	@Test
	void aRecordWithASubKeyIsCreatedReadAndDeleted() throws Exception {
		run("INSERT INTO CustomerAddress (Id, CustomerId, City) VALUES ('PRIMARY', @customer, 'Oslo')", "@customer", "A1");
		ColumnDefinition[] rows = run("SELECT * FROM CustomerAddress WHERE CustomerId = 'A1' AND Id = 'PRIMARY'");
		assertEquals("PRIMARY A1 Oslo", column(rows, "Id") + " " + column(rows, "CustomerId") + " " + column(rows, "City"));
		// For a table with a subkey, Id alone is not enough; CustomerId must be given as well.
		assertEquals("The column CustomerId must be specified.", failure("SELECT * FROM CustomerAddress WHERE Id = 'PRIMARY'"));
		run("DELETE FROM CustomerAddress WHERE CustomerId = 'A1' AND Id = 'PRIMARY'");
		// The error names the record by CustomerId and Id joined with "|".
		assertTrue(failure("SELECT * FROM CustomerAddress WHERE CustomerId = 'A1' AND Id = 'PRIMARY'").endsWith("The CustomerAddress A1|PRIMARY does not exist."));
	}

	@Test
	void aSalesOrderIsCreatedWithItsLinesAndReadAsNestedXmlOrAsLineRows() throws Exception {
		// An empty BatchId once made the builder loop for ever.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> run("INSERT INTO SalesOrder (Id, CustomerId, BatchId, Comment, Lines) VALUES ('ORD1', 'S1', '', 'first', "
				+ "'<SalesOrderLines><Row><ItemId>PEN</ItemId><Quantity>2</Quantity></Row><Row><ItemId>INK</ItemId><Quantity>5</Quantity></Row></SalesOrderLines>')"));
		ColumnDefinition[] rows = run("SELECT * FROM SalesOrder WHERE Id = 'ORD1'");
		assertEquals("ORD1 S1 first", column(rows, "Id") + " " + column(rows, "CustomerId") + " " + column(rows, "Comment"));
		// Lines receive Ids 16384 and 32768 in order, and each line has SalesOrderId filled in.
		assertEquals("<SalesOrderLines><Row><Id>16384</Id><SalesOrderId>ORD1</SalesOrderId><ItemId>PEN</ItemId><Quantity>2</Quantity></Row>"
				+ "<Row><Id>32768</Id><SalesOrderId>ORD1</SalesOrderId><ItemId>INK</ItemId><Quantity>5</Quantity></Row></SalesOrderLines>", column(rows, "Lines"));
		rows = run("SELECT * FROM SalesOrderLines WHERE SalesOrderId = 'ORD1'");
		assertEquals("16384,32768", column(rows, "Id"));
		assertEquals("PEN,INK", column(rows, "ItemId"));
		rows = run("SELECT * FROM SalesOrderLines WHERE SalesOrderId = 'ORD1' AND Id = 32768");
		assertEquals("INK 5", column(rows, "ItemId") + " " + column(rows, "Quantity"));
	}

	@Test
	void aLineIsAddedToASalesOrder() throws Exception {
		run("INSERT INTO SalesOrder (Id, CustomerId, Lines) VALUES ('ORD2', 'S1', '<SalesOrderLines><Row><ItemId>PEN</ItemId></Row></SalesOrderLines>')");
		// An added line takes the next Id, 32768; the first line never had a Quantity, so it reads
		// as null.
		run("INSERT INTO SalesOrderLines (SalesOrderId, ItemId, Quantity) VALUES (@order, 'CAP', 3)", "@order", "ORD2");
		ColumnDefinition[] rows = run("SELECT * FROM SalesOrderLines WHERE SalesOrderId = 'ORD2'");
		assertEquals("16384,32768", column(rows, "Id"));
		assertEquals("PEN,CAP", column(rows, "ItemId"));
		assertEquals("null,3", column(rows, "Quantity"));
	}

	@Test
	void updateChangesTheColumnsOfARecordOrOneLine() throws Exception {
		run("INSERT INTO Customer (Id, Name) VALUES ('U1', 'Old')");
		run("UPDATE Customer SET Comment1 = 'vip', Name = @name WHERE Id = 'U1'", "@name", "New");
		ColumnDefinition[] rows = run("SELECT * FROM Customer WHERE Id = 'U1'");
		assertEquals("New vip", column(rows, "Name") + " " + column(rows, "Comment1"));
		// A key column cannot appear in SET.
		assertEquals("The column Id cannot be modified.", failure("UPDATE Customer SET Id = 'U2' WHERE Id = 'U1'"));

		run("INSERT INTO SalesOrder (Id, Lines) VALUES ('ORD3', '<SalesOrderLines><Row><ItemId>PEN</ItemId><Quantity>1</Quantity></Row>"
				+ "<Row><ItemId>INK</ItemId><Quantity>1</Quantity></Row></SalesOrderLines>')");
		run("UPDATE SalesOrderLines SET Quantity = 7 WHERE SalesOrderId = 'ORD3' AND Id = @line", "@line", "32768");
		assertEquals("1,7", column(run("SELECT * FROM SalesOrderLines WHERE SalesOrderId = 'ORD3'"), "Quantity"));
		assertEquals("The line item to update, 99, could not be found.", failure("UPDATE SalesOrderLines SET Quantity = 2 WHERE SalesOrderId = 'ORD3' AND Id = 99"));
		// A column the line lacks goes after the line's earlier columns; the Lines XML escapes its values.
		run("INSERT INTO SalesOrder (Id, Lines) VALUES ('ORD5', '<SalesOrderLines><Row><ItemId>A&amp;B</ItemId></Row></SalesOrderLines>')");
		run("UPDATE SalesOrderLines SET Quantity = 4 WHERE SalesOrderId = 'ORD5' AND Id = 16384");
		// Quantity is appended after ItemId, and the escaped A&amp;B is kept escaped in the stored
		// XML.
		assertEquals("<SalesOrderLines><Row><Id>16384</Id><SalesOrderId>ORD5</SalesOrderId><ItemId>A&amp;B</ItemId><Quantity>4</Quantity></Row></SalesOrderLines>",
				column(run("SELECT * FROM SalesOrder WHERE Id = 'ORD5'"), "Lines"));
	}

	@Test
	void deleteRemovesARecordOrOneLine() throws Exception {
		run("INSERT INTO Customer (Id, Name) VALUES ('D1', 'Gone')");
		run("DELETE FROM Customer WHERE Id = @id", "@id", "D1");
		assertTrue(failure("SELECT * FROM Customer WHERE Id = 'D1'").endsWith("The Customer D1 does not exist."));
		// A record is deleted only by Id; a WHERE on any other column is refused.
		assertEquals("The Id must be specified to delete a record in Dynamics GP.", failure("DELETE FROM Customer WHERE Name = 'Gone'"));

		run("INSERT INTO SalesOrder (Id, Lines) VALUES ('ORD4', '<SalesOrderLines><Row><ItemId>PEN</ItemId></Row><Row><ItemId>INK</ItemId></Row></SalesOrderLines>')");
		run("DELETE FROM SalesOrderLines WHERE SalesOrderId = 'ORD4' AND Id = 16384");
		assertEquals("INK", column(run("SELECT * FROM SalesOrderLines WHERE SalesOrderId = 'ORD4'"), "ItemId"));
		assertEquals("Id 99 does not exist for the table SalesOrderLines.", failure("DELETE FROM SalesOrderLines WHERE SalesOrderId = 'ORD4' AND Id = 99"));
	}
}
