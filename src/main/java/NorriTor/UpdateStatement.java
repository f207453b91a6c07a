/*
 * Reads an UPDATE statement from a SqlReader in grammar order, adding one ColumnValue per
 * assignment to the inherited columnValues list. toSql rebuilds the text from that list.
 */
package NorriTor;

/**
 * UPDATE t [a] SET c = value {, c = value} [WHERE cond]
 */
public class UpdateStatement extends FilterStatement {

    public UpdateStatement(SqlReader sr) throws Exception {
        readTable(sr, true);
        sr.expect("SET");
        do {
            SqlToken name = readName(sr);
            sr.expect("=");
            // The one-element array serves as an out parameter that parseColumnValue fills.
            ColumnValue[] cv = new ColumnValue[1];
            parseColumnValue(sr, false, name, cv);
            columnValues.add(cv[0]);
        } while (skipComma(sr));
        parseWhere(sr);
        expectEnd(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        StringBuilder sb = new StringBuilder("UPDATE ").append(tableSql()).append(" SET ");
        for (int i = 0; i < columnValues.size(); i++)
            sb.append(i > 0 ? ", " : "").append(columnValues.get(i).toSql()).append(" = ").append(columnValues.get(i).value);
        return sb.append(whereSql()).toString();
    }
}
