/*
 * Reads table schemas from classpath resources beside this class. Each lookup rereads tables.txt
 * to find the table's listed name ignoring case, then parses that table's XML afresh. Nothing is
 * cached, so every call reopens the resources. A missing resource or an unknown table throws a
 * plain Exception.
 */
package NorriTor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The schemas of the Dynamics GP tables, shipped as resources: schemas/tables.txt lists the tables,
 * one a line, and schemas/{table}.xml holds the table's settings as the attributes of its root
 * element, and each column's attributes on a column element (pseudocolumn for a pseudo column).
 */
public class SchemaLoader {

	/** Where a schema comes from. */
	public enum Source {
		SYS_SCRIPT_SCHEMA
	}

	/** The names of the tables. */
	public static List<String> getTables() throws Exception {
		List<String> tables = new ArrayList<>();
		try (InputStream in = open("tables.txt")) {
			// Splits on any line break, so both \n and \r\n lists work; blank lines are dropped
			// and names are trimmed.
			for (String line : CodecUtil.bytesToString(in.readAllBytes()).split("\\R")) {
				if (!line.isBlank())
					tables.add(line.trim());
			}
		}
		return tables;
	}

	/** The settings of a table (gpobject, createobject, subkey, issaleslines, ...); the name is matched in any case. */
	public static ColumnDefinition getTable(String table) throws Exception {
		return attributes(load(table));
	}

	/** The columns of a table, or its pseudo columns, in schema order. */
	public static List<ColumnDefinition> getColumns(String table, boolean pseudo) throws Exception {
		List<ColumnDefinition> columns = new ArrayList<>();
		// getElementsByTagName searches the whole tree in document order, so nested column
		// elements are returned too.
		NodeList elements = load(table).getElementsByTagName(pseudo ? "pseudocolumn" : "column");
		for (int i = 0; i < elements.getLength(); i++)
			columns.add(attributes((Element) elements.item(i)));
		return columns;
	}

	private static Element load(String table) throws Exception {
		for (String name : getTables()) {
			// The listed spelling names the resource, not the caller's: asking for "customer"
			// opens "Customer.xml" when the list spells it Customer.
			if (name.equalsIgnoreCase(table)) {
				try (InputStream in = open(name + ".xml")) {
					return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
				}
			}
		}
		throw new Exception("The table " + table + " does not exist.");
	}

	private static InputStream open(String resource) throws Exception {
		// A relative path, so it resolves to a schemas folder under this class's package.
		InputStream in = SchemaLoader.class.getResourceAsStream("schemas/" + resource);
		if (in == null)
			throw new Exception("The schema resource " + resource + " is missing.");
		return in;
	}

	private static ColumnDefinition attributes(Element element) {
		// Every attribute becomes a value under its own name; the element's text and children are
		// ignored.
		ColumnDefinition record = new ColumnDefinition();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			record.setValue(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		return record;
	}
}
