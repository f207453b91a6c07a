/*
 * Wraps XML text as a statement whose SQL form is that same text, whatever format is asked for.
 */
package NorriTor;

/**
 * A statement written as XML; the text is kept as given.
 */
public class XmlStatement extends ParsedStatement {

    private final String xml;

    public XmlStatement(String xml) {
        this.xml = xml;
    }

    @Override
    public String toSql(SqlFormat format) {
        return xml;
    }
}
