/*
 * Parses either a SELECT statement or a standalone CASE expression into the column list inherited
 * from SelectStatement, then classifies the result. A CASE input becomes a single CaseColumn and
 * is marked aggregate-only. A SELECT is marked aggregate-only when it has no table and every
 * column is a function, and is marked source-less when it has no table otherwise.
 */
package NorriTor;

import java.util.Vector;

/**
 * Parses a SELECT statement or a CASE..WHEN..THEN..END expression.
 */
class CaseParser extends SelectStatement {

    public boolean aggregateOnly = false;
    public boolean noSource = false;

    public CaseParser(SqlReader sql) throws Exception {
        SqlToken first = sql.peekToken();
        // A quoted case token is read as an identifier, so only the bare keyword takes the CASE
        // path.
        if (first.equals("case") && !first.quoted) {
            sql.nextToken();  // case
            parseWhenClauses(sql);
            // Skip the rest of the statement
            while (!sql.isAtEnd()) {
                first = sql.nextToken();
                if (first.isTerminator())
                    break;
            }
            aggregateOnly = true;
        }
        else {
parseSelect(sql, false);
aggregateOnly = allSelectAreFunctions(sql);
// noSource is set only when aggregateOnly is false, so the two flags are never both true here.
noSource = !aggregateOnly && (tableName == null || tableName.length() <= 0);
        }
    }

    private boolean allSelectAreFunctions(SqlReader sql) throws Exception {
        if (tableName != null && tableName.length() > 0) return false;
        int functionCount = 0;
        for (ColumnValue col : columnValues) {
            if (col instanceof FunctionColumn) ++functionCount;
        }
        // Zero function columns returns false. A mix, such as one function beside a plain column,
        // is reported through sql.error.
        if (functionCount > 0) {
            if (functionCount == columnValues.size())
                return true;
            else
                sql.error("Expected functions in SELECT clause.");
        }
        return false;
    }

    private void parseWhenClauses(SqlReader sql) throws Exception {
        CaseColumn caseColumn = new CaseColumn("");
        if (sql.peekToken().equals("when")) {
            sql.nextToken();  // when
            caseColumn.conditions = new Vector<>();
            caseColumn.results = new Vector<>();
            // Each pass reads one WHEN condition and its THEN result. The token consumed at the
            // bottom of the pass then decides whether to stop at END or read another clause.
            // Example: CASE WHEN a=1 THEN 'x' WHEN a=2 THEN 'y' END adds two conditions and two
            // results in matching positions.
            while (!sql.isAtEnd()) {
                QueryExpression condition = parseCondition(sql);
                sql.expect("then");
                sql.nextToken();
                ColumnValue[] value = new ColumnValue[1];
                parseColumnValue(sql, true, null, value);
                caseColumn.conditions.add(condition);
                caseColumn.results.add(value[0]);
                if (sql.peekToken().equals("else")) {
                    sql.nextToken();
                    sql.nextToken();
                    value = new ColumnValue[1];
                    parseColumnValue(sql, true, null, value);
                    caseColumn.elseValue = value[0];
                }
                if (sql.nextToken().equals("end"))
                    break;
            }
            // The token after END is taken as the column alias, with an optional AS before it.
            SqlToken t = sql.nextToken();
            if (t.equals("as"))
                t = sql.nextToken();
            caseColumn.alias = t.text;
            columnValues.add(caseColumn);
            return;
        }
        sql.error("Expected 'WHEN' clause.");
    }    
}
