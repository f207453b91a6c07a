/*
 * Writes a function call in a select list back to SQL as name(arg, ...), using each argument's own
 * SQL and then the alias that withAlias adds; a call with no arguments gives name().
 */
package NorriTor;

/**
 * A function call in a select list: columnName is the function, the group its arguments.
 */
public class FunctionColumn extends ColumnGroup {

    public FunctionColumn(SqlToken function) {
        super(function);
    }

    @Override
    public String toSql() {
        StringBuilder sb = new StringBuilder(columnName).append('(');
        for (int i = 0; i < getColumns().size(); i++)
            sb.append(i > 0 ? ", " : "").append(getColumns().get(i).toSql());
        sb.append(')');
        return withAlias(sb.toString());
    }
}
