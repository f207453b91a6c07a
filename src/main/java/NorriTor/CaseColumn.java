/*
 * Renders a CASE expression from parallel lists: conditions.get(i) pairs with results.get(i), and
 * the optional ELSE comes last, before END. The whole text goes through withAlias.
 */
package NorriTor;

import java.util.Vector;

/**
 * CASE WHEN condition THEN result ... [ELSE result] END: conditions and results are in pairs.
 */
public class CaseColumn extends ColumnValue {

    public Vector<QueryExpression> conditions;
    public Vector<ColumnValue> results;
    public ColumnValue elseValue;

    public CaseColumn(String columnName) {
        super(columnName);
    }

    @Override
    public String toSql() {
        StringBuilder sb = new StringBuilder("CASE");
        // results must hold at least as many items as conditions, or get throws; any extra results
        // are ignored.
        for (int i = 0; i < conditions.size(); i++)
            sb.append(" WHEN ").append(conditions.get(i).toSql()).append(" THEN ").append(results.get(i).toSql());
        if (elseValue != null)
            sb.append(" ELSE ").append(elseValue.toSql());
        sb.append(" END");
        return withAlias(sb.toString());
    }
}
