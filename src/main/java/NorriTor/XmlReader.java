/*
 * Parses a whole XML string in one indexOf-driven pass, telling text, comments, CDATA,
 * declarations, end tags and start tags apart by what follows each '<'. A stack of open elements
 * pairs start and end tags by qualified name. A scope list resolves prefixes for the handler; each
 * element pushes its namespace declarations onto it and pops them on close. setXPath walks the
 * resulting tree to select a node, and childCount, childName, outerXml and text read from that
 * selection.
 */
package NorriTor;

import java.util.ArrayList;

/**
 * A small XML reader. It hands each element and text run to an XmlEventHandler, and can keep the
 * elements as a tree to select from with a simple absolute path: "/a/b[2]/c/", where a step without
 * a prefix matches the local name and [n] counts same-named siblings from 1.
 */
public class XmlReader {

	/** An element: its names, its slice of the source, the text directly inside it, its child elements. */
	private static class Node {
		String qName, localName;
		/**
		 * start is the offset of the element's '<' and end is one past its closing '>', which
		 * outerXml uses. declared counts the declarations to pop from scope on close.
		 */
		int start, end, declared;
		boolean empty;
		StringBuilder text = new StringBuilder();
		ArrayList<Node> children = new ArrayList<>();
	}

	private XmlEventHandler handler;
	private boolean buildDom;
	private String source = "";
	/**
	 * A synthetic root whose children are the top-level elements; every parse reuses it.
	 */
	private final Node document = new Node();
	private Node selected;
	/** prefix, local name and value as written, of the element being started */
	private final ArrayList<String[]> attributes = new ArrayList<>();
	/** prefix and URI of every namespace declaration read so far, in document order */
	private final ArrayList<String[]> namespaces = new ArrayList<>();
	/** the declarations in scope */
	private final ArrayList<String[]> scope = new ArrayList<>();

	public XmlReader() {
	}

	public XmlReader(XmlEventHandler handler) {
		this.handler = handler;
	}

	/** Reads xml into a tree at once; a handler, if given, sees its events too. */
	public XmlReader(XmlEventHandler handler, String xml) throws ProviderException {
		this.handler = handler;
		buildDom = true;
		parse(xml);
	}

	/** Documents are never validated against a schema. */
	public void setValidating(boolean validating) {
	}

	public void setBuildDom(boolean buildDom) {
		this.buildDom = buildDom;
	}

	public void setInput(String xml) throws ProviderException {
		parse(xml);
	}

	public void parse(String xml) throws ProviderException {
		source = xml;
		// Resets state left by an earlier parse; the attribute list is reset per start tag
		// instead.
		document.children.clear();
		selected = null;
		namespaces.clear();
		scope.clear();
		// The elements whose end tag has not been read yet, with the innermost last.
		ArrayList<Node> open = new ArrayList<>();
		int pos = 0;
		while (pos < xml.length()) {
			int lt = xml.indexOf('<', pos);
			if (lt < 0)
				lt = xml.length();
			if (lt > pos)
				text(xml.substring(pos, lt), open);
			if (lt == xml.length())
				break;
			if (xml.startsWith("<!--", lt)) {
				pos = after(xml, lt, "-->");
			} else if (xml.startsWith("<![CDATA[", lt)) {
				pos = after(xml, lt, "]]>");
				// 9 and 3 are the lengths of "<![CDATA[" and "]]>". Escaping the content lets it
				// pass through the same text path as ordinary runs.
				text(CodecUtil.escapeXml(xml.substring(lt + 9, pos - 3)), open);
			} else if (xml.startsWith("<?", lt) || xml.startsWith("<!", lt)) {
				pos = after(xml, lt, ">");
			} else if (xml.startsWith("</", lt)) {
				pos = after(xml, lt, ">");
				// The name between '</' and '>' must match the innermost open element, or close
				// throws.
				close(xml.substring(lt + 2, pos - 1).trim(), open, pos);
			} else {
				pos = open(xml, lt, open);
			}
		}
		// An unclosed element, or a document with no element at all, is malformed at the end of
		// the input.
		if (!open.isEmpty() || document.children.isEmpty())
			throw malformed(xml.length());
	}

	private int open(String xml, int lt, ArrayList<Node> open) throws ProviderException {
		int pos = lt + 1;
		// The tag name ends at white space, '/' or '>'.
		while (pos < xml.length() && " \t\r\n/>".indexOf(xml.charAt(pos)) < 0)
			pos++;
		Node node = new Node();
		node.qName = xml.substring(lt + 1, pos);
		// Without a colon, indexOf returns -1, so the local name is the whole qName.
		node.localName = node.qName.substring(node.qName.indexOf(':') + 1);
		node.start = lt;
		attributes.clear();
		while (true) {
			while (pos < xml.length() && Character.isWhitespace(xml.charAt(pos)))
				pos++;
			if (pos >= xml.length())
				throw malformed(pos);
			if (xml.charAt(pos) == '>' || xml.startsWith("/>", pos))
				break;
			// The attribute name is whatever comes before the next '=', trimmed. The value may use
			// either quote mark, and the same mark must end it.
			int eq = xml.indexOf('=', pos);
			int quote = eq < 0 ? -1 : eq + 1;
			while (quote > 0 && quote < xml.length() && Character.isWhitespace(xml.charAt(quote)))
				quote++;
			if (quote < 0 || quote >= xml.length() || (xml.charAt(quote) != '"' && xml.charAt(quote) != '\''))
				throw malformed(pos);
			int end = xml.indexOf(xml.charAt(quote), quote + 1);
			if (end < 0)
				throw malformed(quote);
			String name = xml.substring(pos, eq).trim();
			String value = xml.substring(quote + 1, end);
			pos = end + 1;
			if (name.equals("xmlns") || name.startsWith("xmlns:")) {
				// "xmlns" gives the empty prefix and "xmlns:p" gives "p", because the cut starts
				// at index 6, capped at the name length.
				String[] declaration = {name.substring(Math.min(6, name.length())), value};
				namespaces.add(declaration);
				scope.add(declaration);
				node.declared++;
			} else {
				int colon = name.indexOf(':');
				attributes.add(new String[] {colon < 0 ? "" : name.substring(0, colon), name.substring(colon + 1), value});
			}
		}
		boolean selfClosing = xml.charAt(pos) == '/';
		pos += selfClosing ? 2 : 1;
		// An element also counts as empty when its end tag immediately follows the start tag, as
		// in <a></a>.
		node.empty = selfClosing || xml.startsWith("</", pos);
		// With buildDom off, only top-level elements join the tree; nested ones are still pushed
		// so their end tags can be matched.
		if (open.isEmpty() || buildDom)
			(open.isEmpty() ? document : open.get(open.size() - 1)).children.add(node);
		open.add(node);
		if (handler != null)
			handler.startElement(namespaceOf(node.qName), node.localName, node.qName, node.empty);
		if (selfClosing)
			close(node.qName, open, pos);
		return pos;
	}

	private void close(String qName, ArrayList<Node> open, int end) throws ProviderException {
		if (open.isEmpty() || !open.get(open.size() - 1).qName.equals(qName))
			throw malformed(end);
		Node node = open.remove(open.size() - 1);
		node.end = end;
		if (handler != null)
			handler.endElement(namespaceOf(qName), node.localName, qName, node.empty);
		// Pops exactly the declarations this element pushed, restoring the parent's scope.
		for (int i = 0; i < node.declared; i++)
			scope.remove(scope.size() - 1);
	}

	private void text(String raw, ArrayList<Node> open) throws ProviderException {
		// White-space-only runs are dropped; any other text outside every element is malformed.
		if (raw.isBlank())
			return;
		if (open.isEmpty())
			throw malformed(0);
		if (buildDom)
			open.get(open.size() - 1).text.append(CodecUtil.normalizeText(raw));
		if (handler != null)
			handler.onData(CodecUtil.toBytes(raw));
	}

	private String namespaceOf(String qName) {
		String prefix = qName.indexOf(':') < 0 ? "" : qName.substring(0, qName.indexOf(':'));
		// Searches from the innermost declaration outward, so a nested redeclaration wins; an
		// unbound prefix gives "".
		for (int i = scope.size() - 1; i >= 0; i--) {
			if (scope.get(i)[0].equals(prefix))
				return scope.get(i)[1];
		}
		return "";
	}

	private int after(String xml, int from, String end) throws ProviderException {
		int at = xml.indexOf(end, from);
		if (at < 0)
			throw malformed(from);
		// Scanning resumes just past the terminator.
		return at + end.length();
	}

	private static ProviderException malformed(int position) {
		return new ProviderException("XmlReader", "The XML is not well formed near position " + position + ".");
	}

	public int getAttributeCount() {
		return attributes.size();
	}

	public String getAttributePrefix(int i) {
		return attributes.get(i)[0];
	}

	public String getAttributeLocalName(int i) {
		return attributes.get(i)[1];
	}

	/** The value as written, entities not replaced. */
	public String getAttributeValue(int i) {
		return attributes.get(i)[2];
	}

	/** The number of namespace declarations read so far; it never drops. */
	public int getNamespaceCount() {
		return namespaces.size();
	}

	public String getNamespacePrefix(int i) {
		return namespaces.get(i)[0];
	}

	public String getNamespaceUri(int i) {
		return namespaces.get(i)[1];
	}

	/** Selects the element at an absolute path; nothing is selected when there is none. */
	public void setXPath(String xpath) {
		Node node = document;
		for (String step : xpath.split("/")) {
			// Empty steps from leading, trailing or doubled slashes are skipped. Once a step finds
			// nothing, node stays null for the rest of the path.
			if (step.isEmpty() || node == null)
				continue;
			int index = 1;
			int bracket = step.indexOf('[');
			if (bracket >= 0) {
				index = Integer.parseInt(step.substring(bracket + 1, step.indexOf(']')));
				step = step.substring(0, bracket);
			}
			Node found = null;
			for (Node child : node.children) {
				// A prefixed step compares qName and a plain step the local name. index counts
				// down only on matching names, so b[2] is the second b.
				if ((step.indexOf(':') < 0 ? child.localName : child.qName).equals(step) && --index == 0) {
					found = child;
					break;
				}
			}
			node = found;
		}
		selected = node;
	}

	public int childCount() {
		return selected == null ? 0 : selected.children.size();
	}

	/** The qualified name of the selected element's child i. */
	public String childName(int i) {
		// Requires a selection with more than i children.
		return selected.children.get(i).qName;
	}

	/** The selected element as written in the source. */
	public String outerXml() {
		// The document root has no source slice, so selecting "/" gives "".
		return selected == null || selected == document ? "" : source.substring(selected.start, selected.end);
	}

	/** The text directly inside the selected element, entities replaced. */
	public String text() {
		return selected == null ? "" : selected.text.toString();
	}
}
