/*
 * Parses LOADMEMORYQUERY by keeping every token up to the terminator and writes it back as the
 * keyword followed by those tokens.
 */
package NorriTor;

/**
 * LOADMEMORYQUERY followed by its arguments, kept as written.
 */
public class LoadMemoryQueryStatement extends ParsedStatement {

    public LoadMemoryQueryStatement(SqlReader sr) throws Exception {
        readRest(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        return restSql("LOADMEMORYQUERY");
    }
}
