/*
 * One comparison of a column token against a value token, printed as column, operator and value
 * joined by single spaces.
 */
package NorriTor;

/**
 * column operator value, where operator is one of = != <> < > <= >= LIKE IS and IS NOT.
 */
public class ComparisonExpression extends QueryExpression {

    public SqlToken column;
    public String operator;
    public SqlToken value;
    public QueryExpression subExpression;

    public ComparisonExpression(SqlToken column, String operator, SqlToken value) {
        this.column = column;
        this.operator = operator;
        this.value = value;
    }

    @Override
    public String toSql() {
        return column + " " + operator + " " + value;
    }
}
