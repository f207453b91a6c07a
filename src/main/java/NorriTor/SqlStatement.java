/*
 * Turns SQL text into SqlStatement results: a leading '<' makes the whole text one XML statement,
 * otherwise the first keyword picks the statement class that parses the rest from a SqlReader.
 * After a successful parse, select, filter, update and delete statements, and a cached select,
 * have their table qualifiers checked against the statement's tables and trimmed, unless the
 * static skipQualify flag is set. Exceptions raised while parsing or qualifying are caught in
 * parseStatement and stored on the result with parsed left null. toSql regenerates text from the
 * parse tree and overwrites the stored text.
 */
package NorriTor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/*
 * Static methods for parsing sql statements. A SqlStatement object is the 
 * container for the parse results, where get{Xxx}Statement isolates a 
 * particular statement type. 
 *
 * Properties allow keeping the original text separate from the reconstituted sql.
 * toSql sets 'text' when a parsed statement is present.
 */
public class SqlStatement {

    /**
     * UNPARSED is the starting kind and remains on a result whose first token was a terminator;
     * UNKNOWN marks an unrecognised leading keyword.
     */
    public static enum StatementType {
        UNPARSED,
        SELECT,DELETE,INSERT,UPSERT,UPDATE,CACHE,REPLICATE,GETDELETED,METAQUERY,MEMORYQUERY,LOADMEMORYQUERY,RESET,EXEC,CALL,CREATE,DROP,COMMIT,
        XML,
        UNKNOWN;
        public static final StatementType[] copyValues() { 
            return values().clone();
        }
        public static StatementType byName(String name) {
            // The name must match a constant exactly, including case; any other name makes
            // Enum.valueOf throw IllegalArgumentException.
            return Enum.valueOf(StatementType.class, name);
        }
    }

    /**
     * Read by parseStatement. parseWithSkip and parseWithFlag (and so parseAll) put it back to
     * false afterwards.
     */
    private static boolean skipQualify = false;

    public String getText() { 
        return text;
    }
    public StatementType getType() {
        return type; 
    }
    public Boolean isProcedure() {
        // UNKNOWN counts as a procedure too, so a result with an unrecognised leading keyword
        // reports true.
        return (type == StatementType.CALL || type == StatementType.EXEC || type == StatementType.UNKNOWN);
    }
    public Exception getError() { return error; }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj, Class<T> c) { 
        // Returns null both when obj is null and when it is of another class, so each asXxx
        // accessor yields null for a different statement kind or a failed parse.
        return c.isInstance(obj) ? (T)obj : null;
    }
    public CreateStatement asCreate() { return cast(parsed, CreateStatement.class); }
    public CommitStatement asCommit() { return cast(parsed, CommitStatement.class); }
    public DropStatement asDrop() { return cast(parsed, DropStatement.class); }
    public SelectStatement asSelect() { return cast(parsed, SelectStatement.class); }
    public DeleteStatement asDelete() { return cast(parsed, DeleteStatement.class); }
    public InsertStatement asInsert() { return cast(parsed, InsertStatement.class); }
    public UpsertStatement asUpsert() { return cast(parsed, UpsertStatement.class); }
    public UpdateStatement asUpdate() { return cast(parsed, UpdateStatement.class); }
    public CacheStatement asCache() { return cast(parsed, CacheStatement.class); }
    public ReplicateStatement asReplicate() { return cast(parsed, ReplicateStatement.class); }
    public GetDeletedStatement asGetDeleted() { return cast(parsed, GetDeletedStatement.class); }
    public ResetStatement asReset() { return cast(parsed, ResetStatement.class); }
    public ExecStatement asExec() { return cast(parsed, ExecStatement.class); }
    public CallStatement asCall() { return cast(parsed, CallStatement.class); }
    public MetaQueryStatement asMetaQuery() { return cast(parsed, MetaQueryStatement.class); }
    public MemoryQueryStatement asMemoryQuery() { return cast(parsed, MemoryQueryStatement.class); }
    public LoadMemoryQueryStatement asLoadMemoryQuery() { return cast(parsed, LoadMemoryQueryStatement.class); }
    public XmlStatement asXml() { return cast(parsed, XmlStatement.class); }

    protected SqlStatement(String sql, ParsedStatement parsed, StatementType type) { 
        this.parsed = parsed;
        this.text = sql;
        // parsedAlias starts as the same object as parsed; being public and non-final, it can
        // later be reassigned on its own.
        this.parsedAlias = parsed;
        this.type = type;
    }

    public static boolean isSelectQuery(String sql) {
        // Checks only the leading letters, ignoring case and surrounding whitespace; nothing is
        // parsed.
        return (sql.trim().toLowerCase().startsWith("select")); // fast alternative to parse
    }

    // return statement object that can be formatted and examined. Call getText() to return original
    public static SqlStatement parse(ParsedStatement statement) {
        // These two entry points skip the XML check and leave skipQualify as it is.
        return parseStatement(new SqlReader(statement.getSql()));
    }

    public static SqlStatement parseWithFormat(ParsedStatement statement, SqlFormat format) {
        return parseStatement(new SqlReader(statement.toSql(format)));
    }

    public static SqlStatement parseWithSkip(String sql, boolean skipQualify) {
        // The XML check runs before the flag is set, so XML text is returned whatever skipQualify
        // is.
        SqlStatement statement = parseXml(sql);
        if(statement != null)
           return statement;
        SqlStatement.skipQualify = skipQualify;
        statement = parseStatement(new SqlReader(sql));
        SqlStatement.skipQualify = false;
        return statement;
    }
    public static SqlStatement parseText(String sql) {
        return parseWithSkip(sql, false);
    }

    /**
     * The flag is put back to false afterwards, so it does not reach later parses.
     */
    private static SqlStatement parseWithFlag(SqlReader sr, boolean skipQualify) {
        SqlStatement.skipQualify = skipQualify;
        SqlStatement statement = parseStatement(sr);
        SqlStatement.skipQualify = false;
        return statement;
    }

    private static SqlStatement parseStatement(SqlReader sr) {
        ParsedStatement parsed = null;
        StatementType type = StatementType.UNPARSED;
        try {
            sr.markStart();
            SqlToken first = sr.nextToken();
            // A terminator as the first token gives a result of type UNPARSED with no parse tree
            // and an Empty statement error; nothing is thrown.
            if(first.isTerminator()) {
                SqlStatement result = new SqlStatement(sr.getStatementText(), null, type);
                result.error = sr.createError(ErrorFactory.message("Empty statement."));
                return result;
            }
            // The first token is compared with each keyword in turn, and EXEC and EXECUTE both map
            // to EXEC; the chosen statement class reads the rest of the statement from the same
            // reader.
            if(first.equals("SELECT")) {
                type = StatementType.SELECT;
                parsed = new SelectStatement(sr);
            } else if(first.equals("DELETE")) {
                type = StatementType.DELETE;
                parsed = new DeleteStatement(sr);
            } else if(first.equals("INSERT")) {
                type = StatementType.INSERT;
                parsed = new InsertStatement(sr);
            } else if(first.equals("UPSERT")) {
                type = StatementType.UPSERT;
                parsed = new UpsertStatement(sr);
            } else if(first.equals("UPDATE")) {
                type = StatementType.UPDATE;
                parsed = new UpdateStatement(sr);
            } else if(first.equals("CACHE")) {
                type = StatementType.CACHE;
                parsed = new CacheStatement(sr);
            } else if(first.equals("REPLICATE")) {
                type = StatementType.REPLICATE;
                parsed = new ReplicateStatement(sr);
            } else if(first.equals("GETDELETED")) {
                type = StatementType.GETDELETED;
                parsed = new GetDeletedStatement(sr);
            } else if(first.equals("METAQUERY")) {
                type = StatementType.METAQUERY;
                parsed = new MetaQueryStatement(sr);
            } else if(first.equals("MEMORYQUERY")) {
                type = StatementType.MEMORYQUERY;
                parsed = new MemoryQueryStatement(sr);
            } else if(first.equals("LOADMEMORYQUERY")) {
                type = StatementType.LOADMEMORYQUERY;
                parsed = new LoadMemoryQueryStatement(sr);
            } else if(first.equals("RESET")) {
                type = StatementType.RESET;
                parsed = new ResetStatement(sr);
            } else if(first.equals("EXEC") || first.equals("EXECUTE")) {
                type = StatementType.EXEC;
                parsed = new ExecStatement(sr);
            } else if(first.equals("CALL")) {
                type = StatementType.CALL;
                parsed = new CallStatement(sr);
            } else if(first.equals("CREATE")) {
                type = StatementType.CREATE;
                parsed = new CreateStatement(sr);
            } else if(first.equals("DROP")) {
                type = StatementType.DROP;
                parsed = new DropStatement(sr);
            } else if(first.equals("COMMIT")) {
                type = StatementType.COMMIT;
                parsed = new CommitStatement(sr);
            } else {
                type = StatementType.UNKNOWN;
                // The type is set before throwing, so the error result built in the catch below
                // reports UNKNOWN rather than UNPARSED.
                throw sr.createError(ErrorFactory.message("Unrecognized keyword: {0}", new Object[] { first.text }));
            }
            // Qualification runs only after the statement is fully parsed; a cache statement is
            // qualified only through its inner query, and only when that query is a
            // SelectStatement.
            if(!skipQualify && (parsed instanceof SelectStatement || parsed instanceof FilterStatement ||
                    parsed instanceof UpdateStatement || parsed instanceof DeleteStatement)) {
                qualifyNames(parsed);
            } else if(!skipQualify && (parsed instanceof CacheStatement)) {
                if(((CacheStatement)parsed).query instanceof SelectStatement) {
                    qualifyNames(((CacheStatement)parsed).query);
                }
            }
        } catch(Exception ex) {
            // Any exception, whether from parsing or from a No such table check during
            // qualification, becomes a result with parsed null and the type reached so far.
            SqlStatement error = new SqlStatement(sr.getStatementText(), null, type);
            error.error = ex;
            return error;
        }
        return new SqlStatement(sr.getStatementText(), parsed, type);
    }
    //
    public static void qualifyNames(ParsedStatement parsed) throws Exception { 
        // The main table loses its own qualifier first unless it was quoted, so db.Orders becomes
        // Orders and fromTables holds the bare name.
        if(parsed.tableToken == null || parsed.tableToken.quoted == false)
            parsed.tableName = stripQualifier(parsed.tableName);
        List<String> fromTables = new ArrayList<String>();
        // fromTables collects every lower-cased name a qualifier may use: the main table, then for
        // each entry of aliases either every alias that aliasTables maps to that table or, when it
        // has no alias, the table name itself, stripped unless quoted.
        fromTables.add(parsed.tableName.toLowerCase());
        for (Enumeration<String> aenum = parsed.aliases.keys(); aenum.hasMoreElements(); ) { // tables and their aliases
            String table = aenum.nextElement();
            String alias = parsed.aliases.get(table);
            if(alias!=null && alias.length() > 0) {
                for (Enumeration<String> tenum = parsed.aliasTables.keys(); tenum.hasMoreElements(); ) { // aliases and their tables
                    String aliasKey = tenum.nextElement();
                    String aliasTable = parsed.aliasTables.get(aliasKey);
                    if(aliasTable!=null && aliasTable.equals(table))
                        fromTables.add(aliasKey.toLowerCase());
                }
            } else {
                SqlToken nameToken = parsed.nameTokens.get(table);
                if(nameToken != null && nameToken.quoted)
                    fromTables.add(table.toLowerCase());
                else
                    fromTables.add(stripQualifier(table).toLowerCase());
            }
        }
        // Join table names are stripped before their join conditions are checked.
        if(parsed.tableRefs != null) {
            for (TableRef ref : parsed.tableRefs) {
                if(ref.nameToken == null || ref.nameToken.quoted == false)
                    ref.name = stripQualifier(ref.name);
                if(ref.joinCondition != null) qualifyExpression(ref.joinCondition, parsed, fromTables);
            }
        }
        // column names in select
        for (ColumnValue cv : parsed.columnValues) { // for select
            qualifyItem(cv, parsed, fromTables);
        }
        // group by
        if(parsed.groupBy != null) {
            for (SqlToken token : parsed.groupBy) {
                token.text = resolveTableRef(token, parsed, fromTables);
            }
        }
        if(parsed.orderBy != null) {
            for (OrderByItem order : parsed.orderBy) {
                if(order.token != null) {
                    // Numeric order-by items only lose any dotted prefix and are never checked
                    // against the tables.
                    if(order.token.type == TokenType.Number) {
                        order.text = stripQualifier(order.text);
                    } else {
                        order.text = resolveTableRef(order.token, parsed, fromTables);
                    }
                }
            }
        }
        // where
        if(parsed.where != null) qualifyExpression(parsed.where, parsed, fromTables);

        // strip qualifiers from the alias keys unless quoted
        Hashtable<String, String> strippedAlias = new Hashtable<String, String>();
        // The alias maps are rebuilt only after every reference has been resolved, because
        // fromTables and findTableAlias work from the unstripped maps; keys that strip to the same
        // name collapse into one entry.
        for (Enumeration<String> aenum = parsed.aliases.keys(); aenum.hasMoreElements(); ) {
            String table = aenum.nextElement();
            String stripped = table;
            SqlToken nameToken = parsed.nameTokens.get(table);
            if(nameToken == null || nameToken.quoted == false)
                stripped = stripQualifier(stripped);
            strippedAlias.put(stripped, parsed.aliases.get(table));
        }
        parsed.aliases = strippedAlias;


        // strip qualifiers from the alias tables unless quoted
        Hashtable<String, String> strippedTables = new Hashtable<String, String>();
        for (Enumeration<String> tenum = parsed.aliasTables.keys(); tenum.hasMoreElements(); ) {
            String aliasKey = tenum.nextElement();
            String table = parsed.aliasTables.get(aliasKey);
            // Quoting is looked up by the table, not by its alias.
            SqlToken nameToken = parsed.nameTokens.get(table);
            if(nameToken == null || nameToken.quoted == false)
                table = stripQualifier(table);
            strippedTables.put(aliasKey, table);
        }
        parsed.aliasTables = strippedTables;
    }
    public static void qualifyExpression(QueryExpression e, ParsedStatement parsed, List<String> fromTables) throws Exception {
        // Binary nodes recurse on both sides; any other node is cast to ComparisonExpression.
        if(e instanceof BinaryExpression) {
            BinaryExpression binary = (BinaryExpression)e;
            qualifyExpression(binary.left, parsed, fromTables);
            qualifyExpression(binary.right, parsed, fromTables);
        } else {
            ComparisonExpression simple = (ComparisonExpression)e;
            simple.column.text = resolveTableRef(simple.column, parsed, fromTables);
            // special case column to column compare
            if(simple.value.type == TokenType.Identifier) {
                simple.value.text = resolveTableRef(simple.value, parsed, fromTables);
            }
            // A nested sub-expression is qualified against the same table list.
            if(simple.subExpression != null) {
                qualifyExpression(simple.subExpression, parsed, fromTables);
            }
        }
    }
    private static void qualifyItem(ColumnValue cv, ParsedStatement parsed, List<String> fromTables) throws Exception {
        // Column groups are walked recursively so every leaf column is checked.
        if(cv instanceof ColumnGroup) {
            for (ColumnValue colval : ((ColumnGroup)cv).getColumns()) {
                qualifyItem(colval, parsed, fromTables);
            }
        } else {
            qualifyField(cv, parsed, fromTables);
        }
    }
    public static String stripQualifier(String name) { 
        // remove qualifier if any
        int dot = name.lastIndexOf('.');
        // Keeps only the text after the last dot: a.b.c gives c, and a name without dots is
        // returned as is.
        if(dot != -1)
            name = name.substring(dot+1);
        return name;
    }
    private static String resolveTableRef(SqlToken token, ParsedStatement parsed, List<String> fromTables) throws Exception {
        if(token.quoted)
            return token.text; // quoted = no snooping
        // Example: db.t.col splits into db, t and col; t must be in fromTables, compared
        // lower-cased, or No such table [t] is thrown, and the result is t.col when there are
        // table refs and findTableAlias finds t, otherwise just col. At most the last two parts
        // are kept.
        String[] parts = token.text.split("\\.");
        String result = "";
        if(parts.length > 0) {
            if(parts.length > 1) {
                String qual = parts[parts.length - 2];
                if(qual != null && qual.length() > 0) {
                    if(!fromTables.contains(qual.toLowerCase())) {
                        throw ErrorFactory.create("Parser", "No such table [{0}].", new Object[] { qual });
                    }
                }
                // keep the qualifier only if it names a known table
                if(parsed.tableRefs.size() > 0 && findTableAlias(parts[parts.length - 2], parsed) != null)
                    result = parts[parts.length - 2] + ".";
            }
            result += parts[parts.length - 1];
        } else {
            // Reached only for text made of dots alone, for which split returns no parts; the text
            // is then kept unchanged.
            result = token.text;
        }
        return result;
    }
    private static void qualifyField(ColumnValue cv, ParsedStatement parsed, List<String> fromTables) throws Exception {
        if(cv.nameToken.quoted)
            return; // quoted = no snooping
        String[] parts = cv.columnName.split("\\.");
        // columnName is rebuilt from at most the last two parts; text of dots alone gives no parts
        // and leaves it empty.
        cv.columnName = "";
        if(parts.length > 0) {
            if(parts.length > 1) {
                String qual = parts[parts.length - 2];
                if(qual != null && qual.length() > 0) {
                    if(!fromTables.contains(qual.toLowerCase())) {
                        throw ErrorFactory.create("Parser", "No such table [{0}].", new Object[] { qual });
                    }
                }
                // Unlike resolveTableRef, the qualifier stays on the column whenever there are
                // table refs, even when findTableAlias finds nothing, and the lookup result,
                // possibly null, goes to tableAlias.
                if(parsed.tableRefs.size() > 0) {
                    String alias = findTableAlias(parts[parts.length - 2], parsed);
                    cv.columnName = parts[parts.length - 2] + ".";
                    // alias qualifier
                    cv.tableAlias = alias;
                }
            }
            cv.columnName += parts[parts.length - 1];
        }
    }
    private static String findTableAlias(String lookup, ParsedStatement parsed) { 
        // A case-insensitive match on the main table or a table ref name returns lookup itself;
        // otherwise an alias key matching lookup returns the last dotted part of its table, e.g.
        // key a mapped to db.Accounts gives Accounts. Null means no match.
        String alias = null;
        if(lookup.toLowerCase().equals(parsed.tableName.toLowerCase())) {
            alias = lookup;
        } else {
            for (TableRef tref : parsed.tableRefs) {
                if(lookup.toLowerCase().equals(tref.name.toLowerCase()))
                    alias = lookup;
            }
        }
        if(alias == null) {
            for (Enumeration<String> tenum = parsed.aliasTables.keys(); tenum.hasMoreElements(); ) {
                String aliasKey = tenum.nextElement();
                if(lookup.equalsIgnoreCase(aliasKey)) {
                    alias = parsed.aliasTables.get(aliasKey);
                    String[] parts = alias.split("\\.");
                    if(parts.length > 0)
                        alias = parts[parts.length - 1];
                    break;
                }
            }
        }
        return alias;
    }

    // XML-SQL -------------------------------------------------------------------
    // statements starting with '<' after leading whitespace are xml
    private static SqlStatement parseXml(String xml) {
        // Character.isSpaceChar does not count tab, CR or LF, so Character.isWhitespace is asked too.
        int i=0;
        for (; i<xml.length(); i++) {
            if(Character.isSpaceChar(xml.charAt(i)) == false && Character.isWhitespace(xml.charAt(i)) == false)
                break;
        }
        // Empty or all-whitespace text is not XML and yields null; otherwise the whole text,
        // leading whitespace included, becomes one XML statement.
        if(i < xml.length() && xml.charAt(i) == '<') {
            XmlStatement stmt = new XmlStatement(xml);
            return new SqlStatement(xml, stmt, StatementType.XML);
        }
        return null;
    }

    //------------
    // return array for multiple statements. Use getText() to return original
    public static SqlStatement[] parseAll(String sql, boolean skipQualify) throws Exception {
        ArrayList<SqlStatement> all = new ArrayList<SqlStatement>();
        // XML text is never split into statements; it is returned as a single element.
        SqlStatement statement = parseXml(sql);
        if(statement == null) {
            SqlReader sr = new SqlReader(sql);
            // Statements are read one after another from the same reader, so SELECT ... ; DELETE
            // ... gives two results.
            while(!sr.isAtEnd()) {
                SqlStatement sresult = parseWithFlag(sr, skipQualify);
                if(sresult == null) 
                    continue;
                all.add(sresult);
                // The first failed statement is kept as the last element and stops the loop, so
                // text after it is not parsed.
                if(sresult.getError() != null)
                    break;
                // Without skipping it, the next parseStatement would read the terminator first and
                // report an empty statement.
                if(sr.peekToken().isTerminator())
                    sr.skipToken(); // move past the terminator
    
            }
            if(all.size() == 0) {
                // Thrown only when the reader is already at its end before any statement is read.
                throw sr.createError(ErrorFactory.message("Empty statement."));
            }
        } else {
            all.add(statement);
        }
        return all.toArray(new SqlStatement[0]);
    }


    //------------
    public SqlStatement copy() {
        // The copy keeps the text and type and gets a copied parse tree, but no error; its
        // parsedAlias points at the new tree.
        return new SqlStatement(text, parsed.copy(), type);
    }
    // sql in the default format
    public String toSql() {
        return toSql(SqlFormat.DEFAULT);
    }
    // rebuilds and stores the text from the parsed statement, if any
    public String toSql(SqlFormat format) {
        // Text is regenerated and stored only when there is a parse tree, so afterwards getText
        // returns the formatted text instead of the original; a failed or empty parse returns its
        // original text unchanged.
        if(this.parsed != null) {
            // With an optimizing format, optimize() is called on a select that has an optimizer
            // before it is printed.
            if(format.isOptimizing() && this.parsed instanceof SelectStatement) {
                if(((SelectStatement)this.parsed).optimizer != null)
                    ((SelectStatement)this.parsed).optimize();
            }
            // get formatted sql
            this.text = this.parsed.toSql(format);
        }
        return this.text;
    }
    //
    public static String join(SqlStatement[] stmts) {
        return join(stmts, SqlFormat.DEFAULT);
    }
    /**
     * Each statement is printed with toSql, which also replaces its stored text; statements are
     * separated by "; ", and an empty array gives an empty string.
     */
    public static String join(SqlStatement[] stmts, SqlFormat format) {
        StringBuilder text = new StringBuilder();
        boolean first = true;
        for (SqlStatement statement : stmts) {
            if(!first) {
                text.append("; ");
            }
            text.append(statement.toSql(format));
            first = false;
        }
        return text.toString();
    }

    /*--------------------------------------------------------------------------
    / data
    /-------------------------------------------------------------------------*/
    //
    private String text;
    private ParsedStatement parsed;
    /**
     * UNPARSED is only a default; the constructor always overwrites it.
     */
    private StatementType type = StatementType.UNPARSED;
    private Exception error = null; // empty -OR- parse error
    public ParsedStatement parsedAlias;
}
