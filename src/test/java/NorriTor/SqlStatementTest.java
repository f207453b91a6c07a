/*
 * Drives the SQL parser through SqlStatement's static entry points. parseText always returns a
 * statement and reports a failure through getError, while parseAll throws only when there is
 * nothing to parse. Typed accessors such as asSelect return the parsed form or null. The tests
 * cover one statement per keyword, error results, splitting on semicolons, resolving or refusing
 * table qualifiers and aliases, rebuilding with toSql, deep copies, and the CASE parser and
 * parameter lists used directly on a SqlReader.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

import NorriTor.SqlStatement.StatementType;

/** The SQL parser: statements, several statements, names, rebuilt text, CASE and parameter lists. */
class SqlStatementTest {

	/**
	 * Returns the parse error's message, or null when the text parsed.
	 */
	private static String error(String sql) {
		Exception e = SqlStatement.parseText(sql).getError();
		return e == null ? null : e.getMessage();
	}

	@Test
	void parsesEachKeyword() {
		SqlStatement st = SqlStatement.parseText(" SELECT Id, Name FROM dbo.Customer WHERE Id = 'C100' AND Balance > -3 ");
		assertNull(st.getError());
		// getText is the statement without its surrounding spaces.
		assertEquals("SELECT Id, Name FROM dbo.Customer WHERE Id = 'C100' AND Balance > -3", st.getText());
		// The schema qualifier dbo. is dropped from the table name.
		assertEquals("Customer", st.asSelect().tableName);
		BinaryExpression where = (BinaryExpression)st.asSelect().where;
		assertEquals(LogicOperator.And, where.operator);
		ComparisonExpression left = (ComparisonExpression)where.left, right = (ComparisonExpression)where.right;
		// The quotes around C100 are gone from the value's text, and -3 stays one token with its
		// sign.
		assertEquals("Id = C100 Balance > -3", left.column.text + " " + left.operator + " " + left.value.text + " "
				+ right.column.text + " " + right.operator + " " + right.value.text);
		assertNull(st.asInsert());

		// Each row holds the text, the expected type, and the accessor that must return a non-null
		// form for it. Keywords are case-insensitive, EXECUTE gives EXEC, and leading spaces
		// before < still give XML.
		Object[][] rows = {
			{ "DELETE FROM B WHERE Id = '1'", StatementType.DELETE, (Function<SqlStatement, Object>)SqlStatement::asDelete },
			{ "INSERT INTO [x#Temp] ([a], [b]) VALUES (@param1, 'O''B')", StatementType.INSERT, (Function<SqlStatement, Object>)SqlStatement::asInsert },
			{ "upsert t (a) values (1)", StatementType.UPSERT, (Function<SqlStatement, Object>)SqlStatement::asUpsert },
			{ "UPDATE t SET a = ?, b = NULL WHERE x LIKE 'a%' OR y IS NOT NULL", StatementType.UPDATE, (Function<SqlStatement, Object>)SqlStatement::asUpdate },
			{ "CACHE c SELECT * FROM t", StatementType.CACHE, (Function<SqlStatement, Object>)SqlStatement::asCache },
			{ "REPLICATE r SELECT a FROM t", StatementType.REPLICATE, (Function<SqlStatement, Object>)SqlStatement::asReplicate },
			{ "GETDELETED FROM t WHERE a >= 1", StatementType.GETDELETED, (Function<SqlStatement, Object>)SqlStatement::asGetDeleted },
			{ "METAQUERY tables", StatementType.METAQUERY, (Function<SqlStatement, Object>)SqlStatement::asMetaQuery },
			{ "MEMORYQUERY SELECT 1", StatementType.MEMORYQUERY, (Function<SqlStatement, Object>)SqlStatement::asMemoryQuery },
			{ "LOADMEMORYQUERY x", StatementType.LOADMEMORYQUERY, (Function<SqlStatement, Object>)SqlStatement::asLoadMemoryQuery },
			{ "RESET", StatementType.RESET, (Function<SqlStatement, Object>)SqlStatement::asReset },
			{ "EXECUTE p @a = 'v', 3", StatementType.EXEC, (Function<SqlStatement, Object>)SqlStatement::asExec },
			{ "CALL proc(?, 'a', 3)", StatementType.CALL, (Function<SqlStatement, Object>)SqlStatement::asCall },
			{ "CREATE TABLE [c#Temp] ([a] VARCHAR(2000), b DECIMAL(10,2))", StatementType.CREATE, (Function<SqlStatement, Object>)SqlStatement::asCreate },
			{ "DROP TABLE [c#Temp]", StatementType.DROP, (Function<SqlStatement, Object>)SqlStatement::asDrop },
			{ "COMMIT", StatementType.COMMIT, (Function<SqlStatement, Object>)SqlStatement::asCommit },
			{ "  <query/>", StatementType.XML, (Function<SqlStatement, Object>)SqlStatement::asXml },
		};
		for (Object[] row : rows) {
			@SuppressWarnings("unchecked")
			Function<SqlStatement, Object> as = (Function<SqlStatement, Object>)row[2];
			st = SqlStatement.parseText((String)row[0]);
			assertNull(st.getError(), (String)row[0]);
			assertEquals(row[1], st.getType());
			assertNotNull(as.apply(st), (String)row[0]);
			// Only EXEC and CALL count as procedures here.
			assertEquals(row[1] == StatementType.EXEC || row[1] == StatementType.CALL, st.isProcedure());
		}
		ColumnValue v = SqlStatement.parseText("INSERT INTO [x#Temp] ([a]) VALUES ('O''B')").asInsert().columnValues.get(0);
		// A doubled quote inside a literal reads back as a single quote.
		assertEquals("a O'B", v.columnName + " " + v.value.text);
		v = SqlStatement.parseText("EXEC p @a = 'v'").asExec().columnValues.get(0);
		// An EXEC named argument keeps its @ in the column name.
		assertEquals("@a v", v.columnName + " " + v.value.text);
		v = SqlStatement.parseText("CREATE TABLE t (b DECIMAL(10,2))").asCreate().columnValues.get(0);
		// A column type keeps its precision and scale together in one value.
		assertEquals("b DECIMAL(10,2)", v.columnName + " " + v.value.text);
		st = SqlStatement.parseText("SELECT a FROM t o JOIN u ON o.x = u.y GROUP BY a ORDER BY 1 DESC");
		// The JOIN gives one table reference, and GROUP BY and ORDER BY hold one item each.
		assertEquals("1 1 1", st.asSelect().tableRefs.size() + " " + st.asSelect().groupBy.size() + " " + st.asSelect().orderBy.size());
	}

	@Test
	void failuresComeBackAsErrorResults() {
		SqlStatement st = SqlStatement.parseText(";");
		// A lone semicolon leaves nothing to parse, so the type is UNPARSED and the text empty.
		assertEquals(StatementType.UNPARSED, st.getType());
		assertEquals("Empty statement.", st.getError().getMessage());
		assertEquals("", st.getText());
		assertEquals("Empty statement.", error(""));

		// An unrecognized keyword gives UNKNOWN, and such a statement counts as a procedure.
		st = SqlStatement.parseWithSkip("FOO bar", false);
		assertEquals(StatementType.UNKNOWN, st.getType());
		assertTrue(st.isProcedure());
		assertEquals("Unrecognized keyword: FOO", st.getError().getMessage());
		assertEquals(StatementType.XML, SqlStatement.parseText("\t<query/>").getType());

		// The type is set as soon as the keyword is read, even though the rest fails, and asSelect
		// is then null.
		st = SqlStatement.parseText("SELECT * FROM Customer WHERE");
		assertEquals(StatementType.SELECT, st.getType());
		assertNotNull(st.getError());
		assertNull(st.asSelect());
		assertEquals("Unexpected 'FROM'.", error("SELECT FROM Customer"));
		assertEquals("Unexpected 'FROM'.", error("SELECT Id, FROM Customer"));
		// A keyword in brackets or double quotes is an identifier, and COUNT(*) parses as an item.
		assertNull(error("SELECT [From], \"From\", COUNT(*) FROM t"));
		// clauses and operators that nothing would apply are refused, never dropped
		assertEquals("Unexpected '5'.", error("SELECT a FROM t LIMIT 5"));
		assertEquals("Unexpected 'IN'.", error("SELECT a FROM t WHERE a IN (1)"));
		assertEquals("Expected NULL after IS.", error("SELECT a FROM t WHERE a IS 1"));
		assertEquals("The number of values does not match the number of columns.", error("INSERT INTO t (a, b) VALUES (1)"));
		// A string left open gives an error that begins with Unterminated.
		assertTrue(error("SELECT 'abc").startsWith("Unterminated"));
	}

	@Test
	void parsesSeveralStatements() throws Exception {
		// The comment is dropped, and the trailing semicolon yields no empty statement.
		SqlStatement[] all = SqlStatement.parseAll("SELECT * FROM A; -- first\n DELETE FROM B WHERE Id = '1';", false);
		assertEquals(2, all.length);
		assertEquals("SELECT * FROM A", all[0].getText());
		assertEquals("DELETE FROM B WHERE Id = '1'", all[1].getText());

		all = SqlStatement.parseAll("SELECT 1; FOO; SELECT 2", false);
		// Parsing stops at the first failing statement, which is returned with its error, and
		// SELECT 2 is never reached.
		assertEquals(2, all.length);
		assertNull(all[0].getError());
		assertEquals("Unrecognized keyword: FOO", all[1].getError().getMessage());
		// A semicolon inside an XML statement does not split it.
		assertEquals(1, SqlStatement.parseAll(" <q>a;b</q>", false).length);
		// Unlike parseText, parseAll throws when there is no statement at all.
		assertEquals("Empty statement.", assertThrows(Exception.class, () -> SqlStatement.parseAll("  ", false)).getMessage());
	}

	@Test
	void qualifiesAndStripsNames() throws Exception {
		// Only the last dotted part remains.
		assertEquals("t", SqlStatement.stripQualifier("db.dbo.t"));
		SqlStatement st = SqlStatement.parseText("SELECT c.Name FROM dbo.Customer c WHERE c.Id='1'");
		assertEquals("Customer", st.asSelect().tableName);
		assertEquals("Name", st.asSelect().columnValues.get(0).columnName);
		assertEquals("Id", ((ComparisonExpression)st.asSelect().where).column.text);
		// With a single table the alias qualifier c. is dropped from columns, while the alias
		// itself stays after the table name.
		assertEquals("SELECT Name FROM Customer c WHERE Id = '1'", st.toSql());

		st = SqlStatement.parseText("SELECT o.Id, MAX(o.Total) FROM SalesOrder o JOIN Customer c ON o.CustomerId = c.Id");
		ColumnValue item = st.asSelect().columnValues.get(0);
		// Under a JOIN the qualifier stays on the column, and tableAlias gives the table it
		// resolves to.
		assertEquals("o.Id SalesOrder", item.columnName + " " + item.tableAlias);
		assertEquals("o.CustomerId = c.Id", st.asSelect().tableRefs.get(0).joinCondition.toSql());

		// A qualifier that matches no table or alias is refused, in SELECT and UPDATE alike.
		assertEquals("No such table [x].", error("SELECT x.Id FROM Customer"));
		assertEquals("No such table [x].", error("UPDATE t SET a = 1 WHERE x.Id = '1'"));
		// Brackets make the dotted name a single identifier, kept whole.
		assertEquals("dbo.Customer", SqlStatement.parseText("SELECT * FROM [dbo.Customer]").asSelect().tableName);
		st = SqlStatement.parseWithSkip("SELECT x.Id FROM dbo.Customer", true);
		// With skip set, neither the qualifier check nor the stripping runs, so both names stay as
		// written.
		assertEquals("x.Id dbo.Customer", st.asSelect().columnValues.get(0).columnName + " " + st.asSelect().tableName);
		SqlStatement.parseAll("SELECT 1", true);
		// The skip flag given to parseAll does not carry over: parsing the same select object
		// again still reports the unknown qualifier.
		assertEquals("No such table [x].", SqlStatement.parse(st.asSelect()).getError().getMessage());
	}

	@Test
	void rebuildsAndCopiesStatements() {
		SqlStatement st = SqlStatement.parseText("select  *  from t where a='x' and (b = 1 or b = 2)");
		// toSql uppercases keywords, collapses spaces, puts spaces around operators and keeps the
		// parentheses.
		assertEquals("SELECT * FROM t WHERE a = 'x' AND (b = 1 OR b = 2)", st.toSql());
		assertEquals(st.toSql(), st.getText());
		// The named parameter @x prints as ?, and the arguments are joined without spaces.
		assertEquals("CALL p(?,'a',3)", SqlStatement.parseText("call p (@x, 'a', 3)").toSql());
		assertEquals("SELECT 1; DELETE FROM t WHERE a = 'O''B'",
				SqlStatement.join(new SqlStatement[] { SqlStatement.parseText("select 1"), SqlStatement.parseText("delete t where a = 'O''B'") }));
		assertEquals("", SqlStatement.join(new SqlStatement[0]));
		// A statement that has a parse error still rebuilds to its text.
		assertEquals("SELECT a FROM t WHERE", SqlStatement.parseText("SELECT a FROM t WHERE").toSql());
		for (String sql : new String[] { "SELECT Name AS [Customer Name] FROM Customer", "SELECT Name FROM Customer [c x] WHERE Id = '1'",
				"SELECT a AS [From] FROM t [on] JOIN u [1u] ON a = b" })
			assertEquals(sql, SqlStatement.parseText(SqlStatement.parseText(sql).toSql()).toSql());

		st = SqlStatement.parseText("SELECT a FROM t");
		st.asSelect().optimizer = s -> s.tableName = "u";
		// Plain toSql leaves out the optimizer's change.
		assertEquals("SELECT a FROM t", st.toSql());
		// With SqlFormat(true) the optimizer's change shows in the output.
		assertEquals("SELECT a FROM u", st.toSql(new SqlFormat(true)));

		st = SqlStatement.parseText("UPDATE t SET a = 1 WHERE Id = '1'");
		SqlStatement copy = st.copy();
		// Clearing the copy's list leaves the original's list intact, so copy reaches down at
		// least to the column values.
		copy.asUpdate().columnValues.clear();
		assertEquals(1, st.asUpdate().columnValues.size());
		// parse also takes a parsed form and returns a statement with the same text.
		assertEquals(st.toSql(), SqlStatement.parse(st.asUpdate()).getText());
	}

	@Test
	void parsesCaseColumnsAndPrintsParameterLists() throws Exception {
		// The reader starts at CASE, as inside a select list, and more text follows the semicolon.
		SqlReader sr = new SqlReader("CASE WHEN a = 1 THEN 'x' WHEN a = 2 THEN 'y' ELSE 'z' END AS col; SELECT 2");
		CaseParser p = new CaseParser(sr);
		CaseColumn c = (CaseColumn)p.columnValues.get(0);
		assertEquals("CASE WHEN a = 1 THEN 'x' WHEN a = 2 THEN 'y' ELSE 'z' END AS col", c.toSql());
		assertTrue(p.aggregateOnly);
		// The parser consumes the semicolon, so the next token is the following SELECT.
		assertEquals("SELECT", sr.peekToken().text);

		p = new CaseParser(new SqlReader("SELECT COUNT(*), MAX(x)"));
		// Aggregates alone set aggregateOnly, constants alone set noSource, and a plain column
		// with a FROM sets neither.
		assertTrue(p.aggregateOnly && !p.noSource);
		p = new CaseParser(new SqlReader("SELECT 1"));
		assertTrue(!p.aggregateOnly && p.noSource);
		p = new CaseParser(new SqlReader("SELECT a FROM t"));
		assertFalse(p.aggregateOnly || p.noSource);
		// A plain column mixed with an aggregate is refused.
		assertEquals("Expected functions in SELECT clause.", assertThrows(Exception.class, () -> new CaseParser(new SqlReader("SELECT a, COUNT(*)"))).getMessage());
		// CASE needs at least one WHEN branch.
		assertEquals("Expected 'WHEN' clause.", assertThrows(Exception.class, () -> new CaseParser(new SqlReader("CASE a END"))).getMessage());

		ParameterList pl = new ParameterList();
		SqlToken quoted = new SqlToken("O'Brien", true, TokenType.QuotedStr);
		pl.add(new SqlToken("@p", TokenType.Parameter));
		pl.add(quoted);
		pl.add(new SqlToken("5", TokenType.Number));
		// The copy constructor keeps its own list, so removing from pl leaves copy unchanged.
		ParameterList copy = new ParameterList(pl);
		pl.remove(quoted);
		// Parameters print as ?, quoted strings are quoted again with the inner quote doubled, and
		// numbers print as written.
		assertEquals("(?,5)", pl.toString());
		assertEquals("(?,'O''Brien',5)", copy.toString());
	}
}
