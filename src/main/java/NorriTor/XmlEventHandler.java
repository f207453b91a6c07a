/*
 * Callbacks arrive in document order: startElement and endElement bracket each element, with
 * onData for its text in between.
 */
package NorriTor;

/**
 * Receives the events of an XmlReader. isEmpty tells that the element has no content.
 */
public interface XmlEventHandler {

	void startElement(String namespace, String localName, String qName, boolean isEmpty);

	void endElement(String namespace, String localName, String qName, boolean isEmpty);

	/** The UTF-8 bytes of one text run as written (entities not yet replaced); runs of white space only are not handed on. */
	void onData(byte[] data);
}
