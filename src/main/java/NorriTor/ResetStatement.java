/*
 * Keeps everything after RESET as it was read and writes it back behind the keyword.
 */
package NorriTor;

/**
 * RESET followed by its arguments, kept as written.
 */
public class ResetStatement extends ParsedStatement {

    public ResetStatement(SqlReader sr) throws Exception {
        readRest(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        return restSql("RESET");
    }
}
