/*
 * Parses a DELETE once its keyword has been read, with FROM optional, and always writes FROM back.
 */
package NorriTor;

/**
 * DELETE [FROM] t [a] [WHERE cond]
 */
public class DeleteStatement extends FilterStatement {

    public DeleteStatement(SqlReader sr) throws Exception {
        if (sr.peekToken().equals("FROM"))
            sr.nextToken();
        readTable(sr, true);
        parseWhere(sr);
        expectEnd(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        return "DELETE FROM " + tableSql() + whereSql();
    }
}
