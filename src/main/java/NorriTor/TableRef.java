/*
 * Holds one joined table of a parsed statement and writes it back as its JOIN clause.
 */
package NorriTor;

import java.io.Serializable;

/**
 * A table joined to the main table: [joinType] JOIN name [alias] [ON joinCondition].
 */
public class TableRef implements Serializable {

    public String name;
    public SqlToken nameToken;
    public QueryExpression joinCondition;
    String alias = "";
    String joinType = "";

    public TableRef(SqlToken nameToken) {
        this.name = nameToken.text;
        this.nameToken = nameToken;
    }

    String toSql() {
        // A quoted name is rebuilt through its token, so its brackets and ]] come back; with no
        // join type the clause starts with a bare JOIN.
        String sql = (joinType.length() > 0 ? joinType + " JOIN " : "JOIN ") + (nameToken.quoted ? nameToken.toString() : name);
        if (alias.length() > 0)
            sql += " " + ParsedStatement.aliasSql(alias);
        return joinCondition == null ? sql : sql + " ON " + joinCondition.toSql();
    }
}
