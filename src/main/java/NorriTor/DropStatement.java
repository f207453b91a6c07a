/*
 * Parses DROP TABLE after the DROP keyword has been read, requiring TABLE and nothing after the
 * table name.
 */
package NorriTor;

/**
 * DROP TABLE t
 */
public class DropStatement extends ParsedStatement {

    public DropStatement(SqlReader sr) throws Exception {
        sr.expect("TABLE");
        readTable(sr, false);
        expectEnd(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        return "DROP TABLE " + tableSql();
    }
}
