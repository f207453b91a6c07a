/*
 * Holds a parsed item's name token and its raw text, plus an optional table alias, value token and
 * output alias. It prints itself back as SQL with the alias appended.
 */
package NorriTor;

import java.io.Serializable;

/**
 * A select item (name, literal, parameter or *), or a column with its value in INSERT, UPDATE
 * SET, EXEC and CREATE. columnName is the name as written, without brackets.
 */
public class ColumnValue implements Serializable {

    public String columnName;
    public SqlToken nameToken;
    public String tableAlias;
    public SqlToken value;
    public String alias;

    public ColumnValue(String columnName) {
        this(new SqlToken(columnName, TokenType.Identifier), null);
    }

    public ColumnValue(SqlToken name, SqlToken value) {
        this.columnName = name.text;
        this.nameToken = name;
        this.value = value;
    }

    /** The item as sql, with its alias. */
    public String toSql() {
        // A quoted name token is printed in its quoted form, so the quoting survives; otherwise
        // the bare name text is used.
        return withAlias(nameToken.quoted ? nameToken.toString() : columnName);
    }

    protected String withAlias(String sql) {
        // A null or empty alias adds nothing; any other alias is added as " AS " followed by the
        // alias formatted by aliasSql.
        return alias == null || alias.length() == 0 ? sql : sql + " AS " + ParsedStatement.aliasSql(alias);
    }
}
