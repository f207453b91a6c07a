/*
 * Recursive-descent parser and printer for SELECT. parseSelect reads the clauses in the fixed
 * order shown above and fills the select list, join refs, WHERE, GROUP BY and ORDER BY. toSql
 * prints them back in that same order. An absent GROUP BY or ORDER BY leaves its list null, which
 * toSql uses to omit the clause. optimize runs the optional optimizer hook, which is transient and
 * so left out of serialization.
 */
package NorriTor;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * SELECT [DISTINCT] item{,item} [FROM t [[AS] a] {[INNER|LEFT|RIGHT|FULL [OUTER]|CROSS] JOIN t2
 * [a2] [ON cond]}] [WHERE cond] [GROUP BY name{,name}] [ORDER BY name|position [ASC|DESC]{,...}]
 */
public class SelectStatement extends FilterStatement {

    /** Run by optimize, when set. */
    public transient Consumer<SelectStatement> optimizer;
    boolean distinct;

    protected SelectStatement() {
    }

    public SelectStatement(SqlReader sr) throws Exception {
        parseSelect(sr, true);
        // expectEnd runs after the last clause, so any clause written out of this order is left
        // over for it.
        expectEnd(sr);
    }

    public void optimize() {
        if (optimizer != null)
            optimizer.accept(this);
    }

    protected void parseSelect(SqlReader sr, boolean keywordRead) throws Exception {
        // keywordRead is true when the caller has already consumed SELECT, as the constructor and
        // ReplicateStatement both do.
        if (!keywordRead)
            sr.expect("SELECT");
        if (sr.peekToken().equals("DISTINCT")) {
            sr.nextToken();
            distinct = true;
        }
        // The do-while requires at least one item and reads another each time skipComma finds a
        // comma.
        do {
            // A one-element array lets parseColumnValue hand back the item it read.
            ColumnValue[] item = new ColumnValue[1];
            parseColumnValue(sr, false, null, item);
            columnValues.add(item[0]);
        } while (skipComma(sr));
        if (sr.peekToken().equals("FROM")) {
            sr.nextToken();
            readTable(sr, true);
            // A join begins with JOIN or one of its modifier words; any other token ends the FROM
            // part.
            while (sr.peekToken().equals("JOIN") || sr.peekToken().equals("INNER") || sr.peekToken().equals("LEFT")
                    || sr.peekToken().equals("RIGHT") || sr.peekToken().equals("FULL") || sr.peekToken().equals("CROSS")) {
                String joinType = "";
                // Gathers the modifier words up to JOIN: "LEFT OUTER JOIN" gives joinType "LEFT
                // OUTER", and a bare JOIN gives "". A terminator before JOIN goes to unexpected.
                for (SqlToken t = sr.nextToken(); !t.equals("JOIN"); t = sr.nextToken()) {
                    if (t.isTerminator())
                        unexpected(sr, t);
                    joinType += (joinType.length() > 0 ? " " : "") + t.text.toUpperCase();
                }
                TableRef ref = new TableRef(readName(sr));
                ref.joinType = joinType;
                ref.alias = readAlias(sr);
                registerTable(ref.nameToken, ref.alias);
                // Only a joinType of exactly "CROSS" skips ON; every other join, a bare JOIN
                // included, must have an ON condition.
                if (!joinType.equals("CROSS")) {
                    sr.expect("ON");
                    ref.joinCondition = parseCondition(sr);
                }
                tableRefs.add(ref);
            }
        }
        parseWhere(sr);
        if (sr.peekToken().equals("GROUP")) {
            sr.nextToken();
            sr.expect("BY");
            groupBy = new ArrayList<SqlToken>();
            do {
                groupBy.add(readName(sr));
            } while (skipComma(sr));
        }
        if (sr.peekToken().equals("ORDER")) {
            sr.nextToken();
            sr.expect("BY");
            orderBy = new ArrayList<OrderByItem>();
            do {
                SqlToken t = sr.nextToken();
                // An ORDER BY item must be a single identifier or a position number.
                if (t.type != TokenType.Identifier && t.type != TokenType.Number)
                    unexpected(sr, t);
                OrderByItem item = new OrderByItem(t);
                // The direction is optional: DESC sets descending, ASC sets it false, and no
                // keyword leaves OrderByItem's default.
                if (sr.peekToken().equals("ASC") || sr.peekToken().equals("DESC"))
                    item.descending = sr.nextToken().equals("DESC");
                orderBy.add(item);
            } while (skipComma(sr));
        }
    }

    @Override
    public String toSql(SqlFormat format) {
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(distinct ? "DISTINCT " : "").append(listSql(columnValues));
        // FROM is printed only when a table name was read, and the joins follow it in the order
        // they were parsed.
        if (tableName.length() > 0)
            sb.append(" FROM ").append(tableSql());
        for (TableRef ref : tableRefs)
            sb.append(' ').append(ref.toSql());
        sb.append(whereSql());
        if (groupBy != null) {
            sb.append(" GROUP BY ");
            // Items print separated by ", ", while QueryTranslator joins the same names with ","
            // alone.
            for (int i = 0; i < groupBy.size(); i++)
                sb.append(i > 0 ? ", " : "").append(groupBy.get(i));
        }
        if (orderBy != null) {
            sb.append(" ORDER BY ");
            for (int i = 0; i < orderBy.size(); i++)
                sb.append(i > 0 ? ", " : "").append(orderBy.get(i).toSql());
        }
        return sb.toString();
    }
}
