/*
 * A node of the condition tree. toSql renders the two sides with the operator between them, the
 * operator being its enum name upper-cased.
 */
package NorriTor;

/**
 * Two conditions joined by AND or OR.
 */
public class BinaryExpression extends QueryExpression {

    public QueryExpression left;
    public LogicOperator operator;
    public QueryExpression right;

    public BinaryExpression(QueryExpression left, LogicOperator operator, QueryExpression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    @Override
    public String toSql() {
        return side(left) + " " + operator.name().toUpperCase() + " " + side(right);
    }

    /** An OR under an AND keeps its parentheses. */
    private String side(QueryExpression e) {
        // AND binds tighter than OR in SQL. Without the parentheses, (a OR b) AND c would print as
        // a OR b AND c and mean a OR (b AND c). An AND under an OR needs none.
        boolean paren = operator == LogicOperator.And && e instanceof BinaryExpression && ((BinaryExpression)e).operator == LogicOperator.Or;
        return paren ? "(" + e.toSql() + ")" : e.toSql();
    }
}
