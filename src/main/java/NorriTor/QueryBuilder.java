package NorriTor;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the items of an XML document into the content of a context, one at a time.
 */
public class QueryBuilder {
	private final HttpContext context;
	private ResultCollector listener;

	public QueryBuilder(HttpContext context) {
		this.context = context;
	}

	public void setListener(ResultCollector listener) {
		this.listener = listener;
	}

	/**
	 * For each node xpath selects, loads its leaf elements into the context's content under their paths
	 * below the node joined by "_", and hands the context to the listener.
	 */
	public void parse(String xml, String xpath) throws ProviderException {
		NodeList items;
		try {
			Node document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			items = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
		} catch (Exception e) {
			throw new ProviderException("500", CodecUtil.getErrorMessage(e), e);
		}
		for (int i = 0; i < items.getLength(); i++) {
			context.getOutput().remove("*");
			load(items.item(i), "");
			listener.addResult(context);
		}
		context.getOutput().remove("*");
	}

	private void load(Node node, String path) {
		boolean leaf = true;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				leaf = false;
				load(child, path.length() == 0 ? child.getNodeName() : path + "_" + child.getNodeName());
			}
		}
		if (leaf && path.length() > 0)
			context.setOutput(path, node.getTextContent());
	}
}
