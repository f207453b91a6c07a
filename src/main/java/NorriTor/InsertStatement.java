/*
 * Parses an INSERT through parseValues and renders it with valuesSql under the keyword INSERT,
 * without using the format.
 */
package NorriTor;

/**
 * INSERT [INTO] t (c{,c}) VALUES (v{,v})
 */
public class InsertStatement extends ParsedStatement {

    public InsertStatement(SqlReader sr) throws Exception {
        parseValues(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        return valuesSql("INSERT");
    }
}
