/*
 * Parses CACHE, with an optional table before the required SELECT, and prints the statement back.
 */
package NorriTor;

/**
 * CACHE [cacheTable] SELECT ...: the query whose results are cached.
 */
public class CacheStatement extends ParsedStatement {

    public ParsedStatement query;

    public CacheStatement(SqlReader sr) throws Exception {
        // Any first token other than SELECT is read as the cache table; if SELECT does not follow,
        // expect fails.
        if (!sr.peekToken().equals("SELECT"))
            readTable(sr, false);
        sr.expect("SELECT");
        query = new SelectStatement(sr);
    }

    @Override
    public String toSql(SqlFormat format) {
        // tableToken stays null when no table was read, so then only the query follows CACHE.
        return "CACHE " + (tableToken != null ? tableSql() + " " : "") + query.toSql(format);
    }
}
