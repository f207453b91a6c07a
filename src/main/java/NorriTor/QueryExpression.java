/*
 * Each condition subclass renders itself back into SQL text through toSql.
 */
package NorriTor;

import java.io.Serializable;

/**
 * A condition of a WHERE, ON or WHEN clause: a BinaryExpression or a ComparisonExpression.
 */
public abstract class QueryExpression implements Serializable {

    public abstract String toSql();
}
