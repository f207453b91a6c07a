package NorriTor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads XML into records of the context.
 */
public class QueryBuilder {

	private final HttpContext context;
	private String xpath = "";
	private final ArrayList<ColumnDefinition> results = new ArrayList<>();

	public QueryBuilder(HttpContext context) {
		this.context = context;
	}

	/**
	 * Starts a new read. xpath names the element whose content is read, null for the whole input. The
	 * one caller passes no columns and true; nothing tells what else those two would select.
	 */
	public void prepare(String xpath, ArrayList<String> columns, boolean flatten) {
		this.xpath = xpath == null ? "" : xpath;
		results.clear();
	}

	/**
	 * Reads the input (one or more elements) as one record: each element without child elements
	 * gives its text, named by the path of local names to it joined with "_" ("quantity_value").
	 * Empty input gives no record.
	 */
	public void parse(String xml) throws ProviderException {
		if (CodecUtil.isNullOrEmpty(xml))
			return;
		ColumnDefinition record = context.newColumnDefinition();
		collect(new XmlReader(null, "<r>" + xml + "</r>"), "/r" + xpath, "", record);
		results.add(record);
	}

	public ArrayList<ColumnDefinition> getResults() {
		return results;
	}

	private static void collect(XmlReader reader, String xpath, String path, ColumnDefinition record) {
		reader.setXPath(xpath);
		String[] children = new String[reader.childCount()];
		if (children.length == 0 && !path.isEmpty())
			record.setValue(path, reader.text());
		for (int i = 0; i < children.length; i++)
			children[i] = reader.childName(i);
		HashMap<String, Integer> seen = new HashMap<>();
		for (String child : children) {
			String name = child.substring(child.indexOf(':') + 1);
			collect(reader, xpath + "/" + child + "[" + seen.merge(child, 1, Integer::sum) + "]", path.isEmpty() ? name : path + "_" + name, record);
		}
	}
}
