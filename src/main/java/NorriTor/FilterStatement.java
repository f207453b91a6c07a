/*
 * Parses an optional WHERE clause by recursive descent, one method per grammar level, into a tree
 * of BinaryExpression and ComparisonExpression, and writes it back through whereSql. AND binds
 * tighter than OR, and both group to the left.
 */
package NorriTor;

import java.util.Arrays;
import java.util.List;

/**
 * A statement with a WHERE clause. Conditions: cond := and {OR and}; and := prim {AND prim};
 * prim := '(' cond ')' | name op value, with op one of = != <> < > <= >= LIKE IS [NOT].
 */
public abstract class FilterStatement extends ParsedStatement {

    private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=");

    /** [WHERE cond] */
    protected void parseWhere(SqlReader sr) throws Exception {
        if (sr.peekToken().equals("WHERE")) {
            sr.nextToken();
            where = parseCondition(sr);
        }
    }

    protected String whereSql() {
        // Empty when the statement had no WHERE, so subclasses can append it unconditionally.
        return where == null ? "" : " WHERE " + where.toSql();
    }

    public QueryExpression parseCondition(SqlReader sr) throws Exception {
        QueryExpression e = parseAnd(sr);
        while (sr.peekToken().equals("OR")) {
            sr.nextToken();
            // a = 1 OR b = 2 AND c = 3 becomes Or(a = 1, And(b = 2, c = 3)), because parseAnd
            // takes the whole AND run first.
            e = new BinaryExpression(e, LogicOperator.Or, parseAnd(sr));
        }
        return e;
    }

    private QueryExpression parseAnd(SqlReader sr) throws Exception {
        QueryExpression e = parsePrimary(sr);
        while (sr.peekToken().equals("AND")) {
            sr.nextToken();
            e = new BinaryExpression(e, LogicOperator.And, parsePrimary(sr));
        }
        return e;
    }

    private QueryExpression parsePrimary(SqlReader sr) throws Exception {
        if (sr.peekToken().equals("(")) {
            sr.nextToken();
            QueryExpression e = parseCondition(sr);
            sr.expect(")");
            return e;
        }
        SqlToken column = readName(sr);
        SqlToken op = sr.nextToken();
        // Upper-cased, so like and is are stored as LIKE and IS; IS followed by NOT becomes the
        // single operator IS NOT.
        String operator = op.text.toUpperCase();
        if (op.equals("IS") && sr.peekToken().equals("NOT")) {
            sr.nextToken();
            operator = "IS NOT";
        } else if (!(op.type == TokenType.Operator && OPERATORS.contains(op.text) || op.equals("LIKE") || op.equals("IS"))) {
            unexpected(sr, op);
        }
        SqlToken value = readValue(sr, sr.nextToken());
        // IS and IS NOT take only NULL, so x IS 5 is an error.
        if (operator.startsWith("IS") && !value.equals("NULL"))
            sr.error("Expected NULL after IS.");
        return new ComparisonExpression(column, operator, value);
    }
}
