/*
 * Parses an EXEC call after its keyword, collecting each argument, named or by position, into
 * columnValues, and writes the call back as EXEC proc followed by its arguments.
 */
package NorriTor;

/**
 * EXEC[UTE] proc [@p = v | v] {, ...}: tableName is the procedure; each argument is a column
 * value named "@p", or "" when given by position.
 */
public class ExecStatement extends ParsedStatement {

    public ExecStatement(SqlReader sr) throws Exception {
        readTable(sr, false);
        // A terminator right after the procedure means a call with no arguments.
        if (!sr.peekToken().isTerminator()) {
            do {
                SqlToken t = sr.nextToken();
                SqlToken name = new SqlToken("", TokenType.Identifier);
                // A parameter token counts as a name only when = follows it; otherwise the name
                // stays empty and the argument is positional.
                if (t.isParameter() && sr.peekToken().equals("=")) {
                    name = t;
                    sr.nextToken();
                    t = sr.nextToken();
                }
                ColumnValue[] cv = new ColumnValue[1];
                parseColumnValue(sr, true, name, cv);
                columnValues.add(cv[0]);
            } while (skipComma(sr));
        }
        expectEnd(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        StringBuilder sb = new StringBuilder("EXEC ").append(tableSql());
        for (int i = 0; i < columnValues.size(); i++) {
            ColumnValue cv = columnValues.get(i);
            // EXEC p @a = 1, 2 comes back in the same form: named arguments with " = ", positional
            // ones bare.
            sb.append(i > 0 ? ", " : " ").append(cv.columnName.length() > 0 ? cv.columnName + " = " : "").append(cv.value);
        }
        return sb.toString();
    }
}
