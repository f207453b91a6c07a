/*
 * Parses CREATE TABLE by reading the table, then each column's name and type, gluing any
 * parenthesised size list onto the type text. toSql prints the statement back in the same shape.
 */
package NorriTor;

/**
 * CREATE TABLE t (c type[(n{,n})] {, ...}): each column value holds the column and its type.
 */
public class CreateStatement extends ParsedStatement {

    public CreateStatement(SqlReader sr) throws Exception {
        sr.expect("TABLE");
        readTable(sr, false);
        sr.expect("(");
        do {
            SqlToken name = readName(sr);
            String type = readName(sr).text;
            if (sr.peekToken().equals("(")) {
                // The tokens up to ')' are joined with no spaces, so decimal (10, 2) is stored as
                // decimal(10,2). A statement terminator met before ')' is reported as unexpected.
                for (SqlToken t = sr.nextToken(); !t.equals(")"); t = sr.nextToken()) {
                    if (t.isTerminator())
                        unexpected(sr, t);
                    type += t.text;
                }
                type += ")";
            }
            columnValues.add(new ColumnValue(name, new SqlToken(type, TokenType.UnquotedStr)));
        } while (skipComma(sr));
        sr.expect(")");
        expectEnd(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(tableSql()).append(" (");
        for (int i = 0; i < columnValues.size(); i++)
            sb.append(i > 0 ? ", " : "").append(columnValues.get(i).toSql()).append(' ').append(columnValues.get(i).value);
        return sb.append(')').toString();
    }
}
