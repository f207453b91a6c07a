/*
 * Parses GETDELETED after its keyword; FROM is required here, unlike in DELETE, and is followed by
 * the table, an optional WHERE and the end of the statement.
 */
package NorriTor;

/**
 * GETDELETED FROM t [WHERE cond]: the records deleted from a table.
 */
public class GetDeletedStatement extends FilterStatement {

    public GetDeletedStatement(SqlReader sr) throws Exception {
        sr.expect("FROM");
        readTable(sr, false);
        parseWhere(sr);
        expectEnd(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        return "GETDELETED FROM " + tableSql() + whereSql();
    }
}
