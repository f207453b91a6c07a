/*
 * Parses MEMORYQUERY by keeping its argument tokens unparsed and writes it back as the keyword
 * followed by them.
 */
package NorriTor;

/**
 * MEMORYQUERY followed by its arguments, kept as written.
 */
public class MemoryQueryStatement extends ParsedStatement {

    public MemoryQueryStatement(SqlReader sr) throws Exception {
        readRest(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        return restSql("MEMORYQUERY");
    }
}
