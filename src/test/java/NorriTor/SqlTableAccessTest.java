/*
 * Exercises SqlTableAccess on temporary tables: create, insert, select and drop, reloading rows
 * into a named table, and turning literal XML or JSON text into rows. Each call builds a fresh
 * access over an empty ServiceContext, yet tables outlive the instance that made them, so the
 * Reload table filled by one access is read back by another later in the same test. Two tests set
 * system properties and clear them in finally blocks, so the other tests see the defaults.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Temp tables through SqlTableAccess, whose SQL runs on the temp database through the context's invoker. */
class SqlTableAccessTest {

	private static SqlTableAccess access() throws ProviderException {
		return new SqlTableAccess(new ServiceContext(Map.of()));
	}

	private static ColumnDefinition record(String... pairs) {
		ColumnDefinition r = new ColumnDefinition();
		for (int i = 0; i < pairs.length; i += 2)
			r.setValue(pairs[i], pairs[i + 1]);
		return r;
	}

	@Test
	void createInsertSelectDrop() throws Exception {
		SqlTableAccess t = access();
		// withResultInfo puts result columns ahead of the given ones: index 0 is Success as BIT,
		// and the caller's Name column lands at index 4 as VARCHAR(20). That is why each insert
		// below supplies six values, four result fields and then Name and Qty.
		ColumnInfo[] cols = t.withResultInfo(new ColumnInfo[] {new ColumnInfo("Name", "string", 20), new ColumnInfo("Qty", "int", -1)});
		assertEquals("Success", cols[0].getName());
		assertEquals("BIT", cols[0].getSqlType());
		assertEquals("VARCHAR(20)", cols[4].getSqlType());
		// LastResultInfo already exists here, so createTable returns null instead of creating it
		// again or replacing it.
		assertNull(t.createTable("LastResultInfo", new ColumnInfo[] {new ColumnInfo("x", "int", 0)}), "the table exists");

		// The quote and semicolon come back unchanged at the selectAll below, so the value is
		// stored as data and not run as SQL text.
		assertTrue(t.insertRow("LastResultInfo", cols, new String[] {"true", null, null, null, "O'Brien; DROP TABLE x", "3"}));
		assertTrue(t.insertRow("LastResultInfo", cols, new String[] {"false", "404", "gone", null, "b", "1"}));
		// A value count that differs from the column count makes insertRow return false rather
		// than throw.
		assertFalse(t.insertRow("LastResultInfo", cols, new String[] {"1"}), "one value per column");
		ColumnDefinition[] all = t.selectAll("LastResultInfo");
		assertEquals(2, all.length);
		assertEquals("O'Brien; DROP TABLE x", all[0].getValue("Name"));
		// A null inserted value reads back as null, not as an empty string.
		assertNull(all[0].getValue("ErrorStatusCode"));
		assertEquals("404", all[1].getValue("ErrorStatusCode"));
		// selectRows accepts a bracketed name with a #Temp suffix, a where clause and a column
		// list, and returns only the listed column; only the first row (Qty 3) passes Qty > 2.
		ColumnDefinition[] some = t.selectRows("[LastResultInfo#Temp]", "Qty > 2", "Name", true);
		assertArrayEquals(new String[] {"Name"}, some[0].getNames());
		assertEquals(1, some.length);

		assertTrue(t.dropTable("LastResultInfo"));
		// A second drop finds nothing and returns false.
		assertFalse(t.dropTable("LastResultInfo"));
		// A missing table gives null from selectAll, while selectRows on it throws a
		// ProviderException coded "SQLException".
		assertNull(t.selectAll("LastResultInfo"));
		ProviderException e = assertThrows(ProviderException.class, () -> t.selectRows("LastResultInfo", "", true));
		assertEquals("SQLException", e.getCode());
	}

	@Test
	void reloadTableAndFetchRows() throws Exception {
		// The two definition records spell their keys in different cases, so reloadTable must
		// match them without regard to case.
		List<ColumnDefinition> defs = List.of(record("ColumnName", "Id", "DataType", "int"), record("columnname", "Name", "datatype", "string", "column_size", "10"));
		List<ColumnDefinition> rows = List.of(record("Id", "1", "Name", "a"), record("Id", "2", "Name", "b", "rows@next", "page2"));
		// The filter Id = 2 limits what is returned to one row, while both rows are still stored;
		// the extra rows@next key is not a defined column yet is kept on the returned record.
		List<ColumnDefinition> reloaded = access().reloadTable(rows, defs, "Reload", "Id = 2", null);
		assertEquals(1, reloaded.size());
		assertEquals("b", reloaded.get(0).getValue("Name"));
		assertEquals("page2", reloaded.get(0).getValue("rows@next"));

		assertTrue(access().reloadTable(List.of(), defs, "NoRows", "", null).isEmpty());

		// The padded, upper-case TEMP name still resolves to the Reload table and yields both
		// stored rows, not just the filtered one.
		ColumnDefinition[] temp = access().fetchRows(" Reload#TEMP ", "src", "root", true, true);
		assertEquals(2, temp.length);
		assertEquals("a", temp[0].getValue("Name"));

		// Entity-escaped markup is read as XML: &amp;amp; ends as a single & in "1 & 2", the
		// nested c under b is flattened to the column b_c, and a row without that element gives
		// null.
		ColumnDefinition[] xml = access().fetchRows("&lt;root&gt;&lt;Row&gt;&lt;a&gt;1 &amp;amp; 2&lt;/a&gt;&lt;b&gt;&lt;c&gt;x&lt;/c&gt;&lt;/b&gt;&lt;/Row&gt;&lt;Row&gt;&lt;a&gt;3&lt;/a&gt;&lt;/Row&gt;&lt;/root&gt;", "src", "root", true, true);
		assertEquals(2, xml.length);
		assertEquals("1 & 2", xml[0].getValue("a"));
		assertEquals("x", xml[0].getValue("b_c"));
		assertEquals("3", xml[1].getValue("a"));
		assertNull(xml[1].getValue("b_c"));

		// An array under "rows" gives one row per element; numbers become strings, a nested object
		// becomes compact JSON text, and a JSON null stays null.
		ColumnDefinition[] json = access().fetchRows("{\"rows\": [{\"a\": \"x\", \"n\": 2}, {\"a\": \"y\", \"o\": {\"k\": 1}, \"z\": null}]}", "src", "root", true, true);
		assertEquals(2, json.length);
		assertEquals("2", json[0].getValue("n"));
		assertEquals("{\"k\":1}", json[1].getValue("o"));
		assertNull(json[1].getValue("z"));
		// A single object without an array is one row, and an empty array gives zero rows.
		assertEquals("z", access().fetchRows("{\"a\": \"z\"}", "src", "root", true, true)[0].getValue("a"));
		assertEquals(0, access().fetchRows("{\"rows\": []}", "src", "root", true, true).length);
		SqlTableAccess same = access();
		same.fetchRows("{\"a\": \"z\"}", "src", "root", true, true);
		// Reusing one access does not carry rows from an earlier call into the next result.
		assertEquals(1, same.fetchRows("{\"a\": \"y\"}", "src", "root", true, true).length, "no rows of the earlier call");
		json = access().fetchRows("{\"Id\": 4, \"Tags\": [\"x\", \"y\"]}", "src", "root", true, true);
		// An array value stays in its row as compact JSON text instead of being spread into more
		// rows.
		assertEquals("1 [\"x\",\"y\"]", json.length + " " + json[0].getValue("Tags"));

		// With the last flag false, a JSON source fails with a ProviderException coded "500".
		ProviderException e = assertThrows(ProviderException.class, () -> access().fetchRows("{\"a\": 1}", "src", "root", true, false));
		assertEquals("500", e.getCode());
		assertTrue(access().isLiteralSource("Reload#Temp"));
		// By this point the Reload table is expected to be gone, so fetching it returns null.
		assertNull(access().fetchRows("Reload#Temp", "src", "root", true, true), "dropped");
	}

	@Test
	void selectTypeAndSettings() throws Exception {
		// An empty value counts as absent, keys match in any case, and when several keys are set
		// DeleteSelect and UpsertSelect each win over InsertSelect.
		assertEquals(SqlTableAccess.SelectType.NONE, SqlTableAccess.selectTypeOf(record("InsertSelect", "")));
		assertEquals(SqlTableAccess.SelectType.DeleteSelect, SqlTableAccess.selectTypeOf(record("deleteselect", "x", "InsertSelect", "y")));
		assertEquals(SqlTableAccess.SelectType.UpsertSelect, SqlTableAccess.selectTypeOf(record("InsertSelect", "y", "UpsertSelect", "x")));

		// With MemoryTempDB set, string and datetime both map to plain VARCHAR without a length,
		// while bigint stays BIGINT.
		System.setProperty("MemoryTempDB", "true");
		try {
			ColumnInfo[] cols = access().createTable("Typed", new ColumnInfo[] {new ColumnInfo("s", "string", 20), new ColumnInfo("d", "datetime", 0), new ColumnInfo("l", "bigint", 0)});
			assertEquals("VARCHAR", cols[0].getSqlType());
			assertEquals("VARCHAR", cols[1].getSqlType());
			assertEquals("BIGINT", cols[2].getSqlType());
		} finally {
			System.clearProperty("MemoryTempDB");
		}
		assertTrue(access().dropTable("Typed"));
	}

	@Test
	void altQueryProcessorsAreRegistered() throws Exception {
		// The property is split on semicolons, each entry trimmed and empty entries dropped, so "
		// first ; second;;" registers exactly two processors; without the property the registry is
		// empty.
		System.setProperty("AltQueryProcessor", " first ; second;;");
		try {
			assertEquals(List.of("first", "second"), new AltQueryBase("url", "user") {}.getEngine().getProcessorRegistry());
		} finally {
			System.clearProperty("AltQueryProcessor");
		}
		assertTrue(new AltQueryBase("url", "user") {}.getEngine().getProcessorRegistry().isEmpty());
	}
}
