/*
 * Produces the C14N text of one element. configure picks the algorithm URI and the element's local
 * name. load parses the XML, finds the first element with that name in any namespace and
 * canonicalizes its subtree through Santuario. getOutput returns the result. configure must be
 * called before load, getOutput is null until load succeeds, and errors arrive as PgpException,
 * code 602 when no such element exists.
 */
package NorriTor;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.xml.security.Init;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Canonicalizes (XML C14N, inclusive or exclusive) the first element of a document with a given
 * local name, through Apache Santuario.
 */
class Canonicalizer {
    private String options = "";
    private String algorithm;
    private String elementName;
    private String inclusivePrefixes;
    private String output;

    void setOptions(String options) {
        this.options = options;
    }

    /** The method is a C14N algorithm URI; when it is empty the flags choose one. */
    void configure(String method, String elementName, boolean withComments, boolean exclusive, String inclusivePrefixes) {
        // An explicit algorithm URI wins; withComments and exclusive matter only when the method
        // is null or empty.
        if (method != null && !method.isEmpty()) {
            algorithm = method;
        } else if (exclusive) {
            algorithm = withComments ? org.apache.xml.security.c14n.Canonicalizer.ALGO_ID_C14N_EXCL_WITH_COMMENTS
                : org.apache.xml.security.c14n.Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS;
        } else {
            algorithm = withComments ? org.apache.xml.security.c14n.Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS
                : org.apache.xml.security.c14n.Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;
        }
        this.elementName = elementName;
        this.inclusivePrefixes = inclusivePrefixes;
    }

    void load(String xml, boolean flag) {
        try {
            // Santuario must be initialised before Canonicalizer.getInstance is called.
            Init.init();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, elements have no local name, so getElementsByTagNameNS
            // would match nothing.
            factory.setNamespaceAware(true);
            // "*" matches any namespace; only the first match in document order is used.
            Node node = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getElementsByTagNameNS("*", elementName).item(0);
            if (node == null) {
                throw new PgpException(602, "The XML has no " + elementName + " element.");
            }
            org.apache.xml.security.c14n.Canonicalizer c14n = org.apache.xml.security.c14n.Canonicalizer.getInstance(algorithm);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // With no prefixes the plain overload is used; otherwise the prefix list is passed as
            // well.
            if (inclusivePrefixes == null || inclusivePrefixes.isEmpty()) {
                c14n.canonicalizeSubtree(node, out);
            } else {
                c14n.canonicalizeSubtree(node, inclusivePrefixes, out);
            }
            // C14N output is always UTF-8, so it is decoded as UTF-8.
            output = out.toString(StandardCharsets.UTF_8);
        } catch (PgpException e) {
            // The missing-element error is rethrown as it is, so its code 602 is not lost in
            // wrapping.
            throw e;
        } catch (Exception e) {
            throw new PgpException(e);
        }
    }

    String getOutput() {
        return output;
    }
}
