/*
 * Both parsing and rendering defer to ParsedStatement helpers, with the UPSERT keyword passed to
 * valuesSql.
 */
package NorriTor;

/**
 * UPSERT [INTO] t (c{,c}) VALUES (v{,v}): an insert, or an update of the record already there.
 */
public class UpsertStatement extends ParsedStatement {

    public UpsertStatement(SqlReader sr) throws Exception {
        parseValues(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        return valuesSql("UPSERT");
    }
}
