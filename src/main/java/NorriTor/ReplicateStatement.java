/*
 * Parses the target table, then an optional SELECT, then requires the end of the statement. toSql
 * writes these back in the same order and omits an absent query.
 */
package NorriTor;

/**
 * REPLICATE target [SELECT ...]: copies the query's results into the target table.
 */
public class ReplicateStatement extends ParsedStatement {

    public ParsedStatement query;

    public ReplicateStatement(SqlReader sr) throws Exception {
        readTable(sr, false);
        if (sr.peekToken().equals("SELECT")) {
            sr.nextToken();
            query = new SelectStatement(sr);
        }
        expectEnd(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        return "REPLICATE " + tableSql() + (query != null ? " " + query.toSql(format) : "");
    }
}
