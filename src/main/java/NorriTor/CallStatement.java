/*
 * Parses CALL: the procedure name, an optional argument list in parentheses, then the end of the
 * statement.
 */
package NorriTor;

/**
 * CALL proc [(v{,v})]: tableName is the procedure, parameters its arguments.
 */
public class CallStatement extends ParsedStatement {

    public ParameterList parameters = new ParameterList();

    public CallStatement(SqlReader sr) throws Exception {
        readTable(sr, false);
        // Without a ( the call has no arguments, and parameters stays empty.
        if (sr.peekToken().equals("(")) {
            for (SqlToken t : readList(sr, false))
                parameters.add(t);
        }
        expectEnd(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        // The arguments are the string form of parameters, appended right after the name.
        return "CALL " + tableSql() + parameters;
    }
}
