/*
 * Holds one parsed statement and the recursive-descent helpers its subclasses use to read it from
 * a SqlReader and write it back. The reading methods consume tokens in order and report errors
 * through sr.error. registerTable keeps aliases, aliasTables and nameTokens in step, and toSql and
 * its helpers rebuild the text from the stored tokens. copy gives an independent clone by
 * serializing the whole object.
 */
package NorriTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The parse result of one statement, and the grammar its subclasses share. A subclass's
 * constructor takes the reader just after the statement's keyword and stops before its
 * terminator.
 *
 * aliases maps each table name as written (main table and joined tables) to its alias, "" when
 * none; aliasTables maps each alias to its table name; nameTokens maps each table name to its token.
 */
public abstract class ParsedStatement implements Serializable {

    /**
     * Clause words that end a name or value. An unquoted one is never taken as an alias or value,
     * so "FROM t WHERE" gives t no alias.
     */
    private static final List<String> KEYWORDS = Arrays.asList("FROM", "WHERE", "GROUP", "ORDER", "JOIN", "INNER", "LEFT",
            "RIGHT", "FULL", "CROSS", "ON", "SET", "VALUES", "AND", "OR", "WHEN", "THEN", "ELSE", "END", "AS");

    public String tableName = "";
    public SqlToken tableToken;
    public Hashtable<String, String> aliases = new Hashtable<String, String>();
    public Hashtable<String, String> aliasTables = new Hashtable<String, String>();
    public Hashtable<String, SqlToken> nameTokens = new Hashtable<String, SqlToken>();
    public List<TableRef> tableRefs = new ArrayList<TableRef>();
    public ArrayList<ColumnValue> columnValues = new ArrayList<ColumnValue>();
    /**
     * groupBy, orderBy and where stay null until a subclass sets them.
     */
    public List<SqlToken> groupBy;
    public List<OrderByItem> orderBy;
    public QueryExpression where;
    /** The main table's alias, "" when none. */
    String alias = "";
    /** The raw tokens after the keyword, for statements that keep them as written. */
    List<SqlToken> arguments = new ArrayList<SqlToken>();

    public abstract String toSql(SqlFormat format);

    public String getSql() {
        return toSql(SqlFormat.DEFAULT);
    }

    /** A deep copy; the parse result can then be changed without touching this one. */
    public ParsedStatement copy() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Every object reachable from the fields must be Serializable; any failure surfaces as
            // IllegalStateException.
            new ObjectOutputStream(bytes).writeObject(this);
            return (ParsedStatement)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void unexpected(SqlReader sr, SqlToken t) throws Exception {
        // An empty token text marks the end of input, so it is reported as the end of the
        // statement.
        sr.error(t.text.length() == 0 ? "Unexpected end of statement." : "Unexpected '" + t.text + "'.");
    }

    protected static void expectEnd(SqlReader sr) throws Exception {
        // Only peeks, so the terminator stays in place for the caller.
        if (!sr.peekToken().isTerminator())
            unexpected(sr, sr.peekToken());
    }

    /** Reads a ',' if one comes next. */
    protected static boolean skipComma(SqlReader sr) throws Exception {
        boolean comma = sr.peekToken().equals(",");
        if (comma)
            sr.nextToken();
        return comma;
    }

    protected static SqlToken readName(SqlReader sr) throws Exception {
        SqlToken t = sr.nextToken();
        if (t.type != TokenType.Identifier)
            unexpected(sr, t);
        return t;
    }

    /** [AS] name, where an unquoted name must not be a keyword; "" when there is none. */
    protected static String readAlias(SqlReader sr) throws Exception {
        if (sr.peekToken().equals("AS")) {
            sr.nextToken();
            // After AS a name is required, and any identifier token is taken as that name, keyword
            // or not.
            return readName(sr).text;
        }
        SqlToken t = sr.peekToken();
        // Without AS, nothing is consumed unless the next token is an identifier that is not an
        // unquoted keyword, so "FROM t x" gives x.
        if (t.type != TokenType.Identifier || (!t.quoted && KEYWORDS.contains(t.text.toUpperCase())))
            return "";
        return sr.nextToken().text;
    }

    /** The main table, with an alias when withAlias is set. */
    protected void readTable(SqlReader sr, boolean withAlias) throws Exception {
        tableToken = readName(sr);
        tableName = tableToken.text;
        alias = withAlias ? readAlias(sr) : "";
        registerTable(tableToken, alias);
    }

    protected void registerTable(SqlToken name, String tableAlias) {
        // Registering the same table name again replaces its alias and token, and an empty alias
        // is never added to aliasTables.
        aliases.put(name.text, tableAlias);
        nameTokens.put(name.text, name);
        if (tableAlias.length() > 0)
            aliasTables.put(tableAlias, name.text);
    }

    /** The table as sql, with its alias. */
    protected String tableSql() {
        // A quoted token is printed through its toString to keep its quoting; otherwise the name
        // is written bare.
        String sql = tableToken != null && tableToken.quoted ? tableToken.toString() : tableName;
        return alias.length() > 0 ? sql + " " + aliasSql(alias) : sql;
    }

    /** An alias as sql: bracketed unless it is a plain word that reads back unquoted as the same alias. */
    static String aliasSql(String alias) {
        // For example, t1 stays bare, while "my alias" and the keyword "Order" are quoted so they
        // read back as the alias.
        return new SqlToken(alias, !alias.matches("[A-Za-z_]\\w*") || KEYWORDS.contains(alias.toUpperCase()), TokenType.Identifier).toString();
    }

    /** A literal, a number with an optional sign, a parameter, a name (not an unquoted keyword) or NULL, starting at t. */
    protected static SqlToken readValue(SqlReader sr, SqlToken t) throws Exception {
        // A sign before a number joins it: "-" then "5" gives -5, and "+" then "5" gives 5.
        if ((t.equals("-") || t.equals("+")) && sr.peekToken().type == TokenType.Number)
            return new SqlToken((t.equals("-") ? "-" : "") + sr.nextToken().text, TokenType.Number);
        if (t.type == TokenType.Operator || t.type == TokenType.Terminator || t.type == TokenType.Identifier && !t.quoted && KEYWORDS.contains(t.text.toUpperCase()))
            unexpected(sr, t);
        return t;
    }

    /**
     * Reads one value into out[0]; tokenRead means its first token was already read. With a
     * nameToken the value belongs to that column; without one it is a select item: *, a value
     * or a function call, then an optional alias.
     */
    protected void parseColumnValue(SqlReader sr, boolean tokenRead, SqlToken nameToken, ColumnValue[] out) throws Exception {
        // out is a one-element array that carries the result back to the caller.
        SqlToken t = tokenRead ? sr.currentToken() : sr.nextToken();
        if (nameToken != null) {
            out[0] = new ColumnValue(nameToken, readValue(sr, t));
            return;
        }
        // A bare * keeps the star as both the name and the value.
        if (t.equals("*")) {
            out[0] = new ColumnValue(t, t);
        } else if (t.type == TokenType.Identifier && !t.quoted && sr.peekToken().equals("(")) {
            FunctionColumn f = new FunctionColumn(t);
            sr.nextToken();
            // Arguments are read by recursion, so calls can nest and each argument may take its
            // own alias. From the second argument on a comma is required, and the closing ')' is
            // consumed after the loop.
            while (!sr.peekToken().equals(")")) {
                if (f.getColumns().size() > 0)
                    sr.expect(",");
                ColumnValue[] arg = new ColumnValue[1];
                parseColumnValue(sr, false, null, arg);
                f.getColumns().add(arg[0]);
            }
            sr.nextToken();
            out[0] = f;
        } else {
            t = readValue(sr, t);
            out[0] = new ColumnValue(t, t);
        }
        // Only select items get an alias; the nameToken case returned above without reading one.
        out[0].alias = readAlias(sr);
    }

    /** [INTO] t (c{,c}) VALUES (v{,v}), for INSERT and UPSERT. */
    protected void parseValues(SqlReader sr) throws Exception {
        if (sr.peekToken().equals("INTO"))
            sr.nextToken();
        readTable(sr, false);
        List<SqlToken> names = readList(sr, true);
        sr.expect("VALUES");
        List<SqlToken> values = readList(sr, false);
        // For INSERT INTO t (a, b) VALUES (1, 'x') this pairs a with 1 and b with 'x'; lists of
        // unequal length are an error.
        if (values.size() != names.size())
            sr.error("The number of values does not match the number of columns.");
        for (int i = 0; i < names.size(); i++)
            columnValues.add(new ColumnValue(names.get(i), values.get(i)));
        expectEnd(sr);
    }

    /** (x{,x}) of names or of values; () gives an empty list. */
    protected static List<SqlToken> readList(SqlReader sr, boolean names) throws Exception {
        List<SqlToken> list = new ArrayList<SqlToken>();
        sr.expect("(");
        // An empty pair of parentheses returns an empty list without reading any items.
        if (sr.peekToken().equals(")")) {
            sr.nextToken();
            return list;
        }
        do {
            list.add(names ? readName(sr) : readValue(sr, sr.nextToken()));
        } while (sr.nextToken().equals(","));
        if (!sr.currentToken().equals(")"))
            unexpected(sr, sr.currentToken());
        return list;
    }

    protected String valuesSql(String keyword) {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (ColumnValue cv : columnValues) {
            names.append(names.length() > 0 ? ", " : "").append(cv.toSql());
            // Names go through ColumnValue.toSql and values are written as stored, in the same
            // order, so column i lines up with value i.
            values.append(values.length() > 0 ? ", " : "").append(cv.value);
        }
        return keyword + " INTO " + tableSql() + " (" + names + ") VALUES (" + values + ")";
    }

    /** Keeps the tokens up to the terminator as written. */
    protected void readRest(SqlReader sr) throws Exception {
        // The terminator is peeked, not consumed, so the caller still sees it.
        while (!sr.peekToken().isTerminator())
            arguments.add(sr.nextToken());
    }

    protected String restSql(String keyword) {
        StringBuilder sb = new StringBuilder(keyword);
        for (SqlToken t : arguments)
            sb.append(' ').append(t);
        return sb.toString();
    }

    /** Items separated by ", ". */
    protected static String listSql(List<ColumnValue> items) {
        StringBuilder sb = new StringBuilder();
        for (ColumnValue cv : items)
            sb.append(sb.length() > 0 ? ", " : "").append(cv.toSql());
        return sb.toString();
    }
}
