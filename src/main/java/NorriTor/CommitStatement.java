/*
 * Parses COMMIT by keeping the rest of the statement as it was read, and prints that rest back
 * after the keyword.
 */
package NorriTor;

/**
 * COMMIT followed by its arguments, kept as written.
 */
public class CommitStatement extends ParsedStatement {

    public CommitStatement(SqlReader sr) throws Exception {
        readRest(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        return restSql("COMMIT");
    }
}
