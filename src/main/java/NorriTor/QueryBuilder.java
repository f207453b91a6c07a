/*
 * Parses XML text with the JDK DOM parser, selects nodes by XPath, and flattens the leaf elements
 * of each selected node into name/value pairs. parse(xml) adds one record per call to the results
 * list, which prepare clears. parse(xml, xpath) instead reuses the context's output record for
 * each node and hands the context to the listener, so setListener must come first. Parser and
 * XPath failures become a ProviderException with code 500.
 */
package NorriTor;

import java.io.StringReader;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads XML into records of the context: each element without child elements gives its text, named by
 * the path of local names to it joined with "_" ("quantity_value").
 */
public class QueryBuilder {

	private final HttpContext context;
	private ResultCollector listener;
	/**
	 * Appended to "/r", so it must be empty or begin with "/"; "" selects the wrapper element
	 * itself.
	 */
	private String xpath = "";
	private final ArrayList<ColumnDefinition> results = new ArrayList<>();

	public QueryBuilder(HttpContext context) {
		this.context = context;
	}

	public void setListener(ResultCollector listener) {
		this.listener = listener;
	}

	/**
	 * Starts a new read. xpath names the element whose content is read, null for the whole input. The
	 * one caller passes no columns and true; nothing tells what else those two would select.
	 */
	public void prepare(String xpath, ArrayList<String> columns, boolean flatten) {
		// A null xpath becomes "", so parse(xml) then reads the whole wrapped input.
		this.xpath = xpath == null ? "" : xpath;
		results.clear();
	}

	/** Reads the input (one or more elements) as one record. Empty input gives no record. */
	public void parse(String xml) throws ProviderException {
		if (CodecUtil.isNullOrEmpty(xml))
			return;
		ColumnDefinition record = context.newColumnDefinition();
		// The wrapper element lets input with several top-level elements parse as one document:
		// "<a>1</a><b>2</b>" with xpath "" gives a record with a=1 and b=2.
		NodeList items = select("<r>" + xml + "</r>", "/r" + xpath);
		for (int i = 0; i < items.getLength(); i++)
			load(items.item(i), "", record);
		// The record is added even when the xpath matched nothing, in which case it has no values.
		results.add(record);
	}

	public ArrayList<ColumnDefinition> getResults() {
		return results;
	}

	/** For each node xpath selects, loads it into the context's content and hands the context to the listener. */
	public void parse(String xml, String xpath) throws ProviderException {
		NodeList items = select(xml, xpath);
		for (int i = 0; i < items.getLength(); i++) {
			// Runs before each node and once more after the loop, so every item starts and ends
			// from the same emptied output.
			context.getOutput().remove("*");
			load(items.item(i), "", context.getOutput());
			// The listener must be set first; with none set, this throws NullPointerException as
			// soon as any node matches.
			listener.addResult(context);
		}
		context.getOutput().remove("*");
	}

	private static NodeList select(String xml, String xpath) throws ProviderException {
		try {
			// A fresh factory and XPath are made on each call. The factory defaults leave
			// namespaces unprocessed, so getNodeName keeps any prefix.
			Node document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
		} catch (Exception e) {
			// Malformed XML and a bad XPath alike are reported with code "500", with the original
			// exception kept as the cause.
			throw new ProviderException("500", CodecUtil.getErrorMessage(e), e);
		}
	}

	private static void load(Node node, String path, ColumnDefinition record) {
		// A node is a leaf when it has no element children, and its text is then stored under
		// path. For "<q><v>5</v></q>" this gives q_v=5. The root call has path "", so the selected
		// node's own text is never stored.
		boolean leaf = true;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				leaf = false;
				// Without a colon, indexOf returns -1 and substring(0) keeps the whole name;
				// "g:price" becomes "price".
				String name = child.getNodeName().substring(child.getNodeName().indexOf(':') + 1);
				load(child, path.length() == 0 ? name : path + "_" + name, record);
			}
		}
		if (leaf && path.length() > 0)
			record.setValue(path, node.getTextContent());
	}
}
