/*
 * Parses METAQUERY by keeping the tokens up to the terminator and writes them back after the
 * keyword.
 */
package NorriTor;

/**
 * METAQUERY followed by its arguments, kept as written.
 */
public class MetaQueryStatement extends ParsedStatement {

    public MetaQueryStatement(SqlReader sr) throws Exception {
        readRest(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        return restSql("METAQUERY");
    }
}
