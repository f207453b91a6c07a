/*
 * Checks XmlReader both as an event parser that passes each start and end tag, with an
 * empty-element flag, to an XmlEventHandler, and as a path reader over a whole document. In
 * events, text and attribute values arrive with their entities left as written, and
 * getNamespaceCount keeps growing with each declaration seen, never dropping when an element
 * closes. Paths match by local name, so prefixes do not matter, and [n] counts from one; an
 * element that does not exist gives empty text, empty markup and no children.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The reading rules the GP operations rest on. */
class XmlReaderTest {

	static final String XML = "<r xmlns='urn:r'>\n  <a:x xmlns:a='urn:a' k=\"v&amp;w\">1 &lt; 2</a:x>\n"
			+ "  <a:y xmlns:a='urn:a'/><c xmlns:b='urn:b'></c><c><b:d xmlns:b='urn:b'>z</b:d></c>\n</r>";

	@Test
	void eventsCarryRawTextEmptyFlagsAndEveryNamespaceDeclaration() throws Exception {
		StringBuilder events = new StringBuilder();
		// The one-element array lets the anonymous handler reach the reader that is only assigned
		// once the handler exists.
		XmlReader[] reader = new XmlReader[1];
		reader[0] = new XmlReader(new XmlEventHandler() {
			public void startElement(String ns, String local, String qName, boolean isEmpty) {
				events.append("<").append(qName).append(isEmpty ? "/" : "").append(" ").append(ns).append(" ").append(reader[0].getNamespaceCount());
				for (int i = 0; i < reader[0].getAttributeCount(); i++)
					events.append(" ").append(reader[0].getAttributeLocalName(i)).append("=").append(reader[0].getAttributeValue(i));
				events.append(";");
			}

			public void endElement(String ns, String local, String qName, boolean isEmpty) {
				events.append("</").append(local).append(isEmpty ? "/" : "").append(";");
			}

			public void onData(byte[] data) {
				events.append("[").append(CodecUtil.bytesToString(data)).append("]");
			}
		});
		reader[0].parse(XML);
		assertEquals("<r urn:r 1;<a:x urn:a 2 k=v&amp;w;[1 &lt; 2]</x;<a:y/ urn:a 3;</y/;<c/ urn:r 4;</c/;<c urn:r 4;<b:d urn:b 5;[z]</d;</c;</r;",
				events.toString());
		// A closing tag that does not match the open element fails the parse with a
		// ProviderException.
		assertThrows(ProviderException.class, () -> reader[0].parse("<r><a></r>"));
	}

	@Test
	void pathsSelectByLocalNameAndPosition() throws Exception {
		XmlReader reader = new XmlReader(null, XML);
		// The trailing slash is accepted, and text() decodes the entity that the events above left
		// raw.
		reader.setXPath("/r/x/");
		assertEquals("1 < 2", reader.text());
		assertEquals("<a:x xmlns:a='urn:a' k=\"v&amp;w\">1 &lt; 2</a:x>", reader.outerXml());
		reader.setXPath("/r");
		assertEquals(4, reader.childCount());
		assertEquals("a:y", reader.childName(1));
		reader.setXPath("/r/c[2]/b:d");
		assertEquals("z", reader.text());
		reader.setXPath("/r/c[3]");
		assertEquals("", reader.text());
		assertEquals("", reader.outerXml());
		assertEquals(0, reader.childCount());
	}
}
