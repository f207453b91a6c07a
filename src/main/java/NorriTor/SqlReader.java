/*
 * Turns SQL text into tokens on demand for a parser. peekToken lexes one token and caches it with
 * its start and end offsets. nextToken hands that cached token over and moves pos and the
 * statement end past it, so a token is lexed only once however often it is peeked. markStart and
 * getStatementText use the same offsets to cut the raw text of the current statement out of the
 * source.
 */
package NorriTor;

/**
 * Reads the tokens of sql text one at a time, with one token of look-ahead. Skips blanks and
 * comments; reads 'literals' (with ''), [names] (with ]]), "names", dotted names, numbers,
 * parameters (?, @name, :name), two-character operators and single characters. The n-th ? marker
 * is named ?n, so that each is bound a value of its own.
 */
public class SqlReader {

    private final String sql;
    private int pos = 0;            // where the next token is lexed
    private SqlToken peeked;        // look-ahead, starting at peekStart and ending at peekEnd
    private int peekStart, peekEnd;
    private SqlToken current;       // the last token read
    private int start = 0, end = 0; // the current statement: its start and the end of its last token
    /**
     * Counts over the whole text, not per statement, so the first ? of a second statement may be
     * ?3.
     */
    private int markers;            // the ? markers read so far

    public SqlReader(String sql) {
        this.sql = sql;
    }

    /** The current statement starts at the next token. */
    public void markStart() {
        // A peeked token may lie after blanks or comments that pos has not passed yet, so its own
        // start is used; otherwise the blanks are skipped here.
        start = peeked != null ? peekStart : skipBlanks(pos);
        // end equals start until a token is read, so the statement text is empty right after
        // marking.
        end = start;
    }

    /** From the mark to the end of the last token read, trimmed and without its ';'. */
    public String getStatementText() {
        // Example: with SELECT 1; read through the ';', the slice ends in ';', which is cut off to
        // leave SELECT 1.
        String text = sql.substring(start, Math.max(start, end)).trim();
        if (text.endsWith(";"))
            text = text.substring(0, text.length() - 1).trim();
        return text;
    }

    public SqlToken nextToken() throws Exception {
        current = peekToken();
        peeked = null;
        pos = peekEnd;
        end = peekEnd;
        return current;
    }

    public void skipToken() throws Exception {
        nextToken();
    }

    SqlToken currentToken() {
        return current;
    }

    /** True when only blanks and comments are left. */
    public boolean isAtEnd() throws Exception {
        SqlToken t = peekToken();
        // Only the end of the text gives an empty terminator; a ';' has the text ';', so isAtEnd
        // is false there.
        return t.isTerminator() && t.text.length() == 0;
    }

    public ProviderException createError(String message) {
        return new ProviderException("Parser", message);
    }

    public void error(String message) throws Exception {
        throw createError(message);
    }

    /** Reads the next token and fails unless it is the given keyword or symbol. */
    public void expect(String keyword) throws Exception {
        SqlToken t = nextToken();
        // The check goes through SqlToken.equals, so select matches SELECT, but a bracketed
        // [select] never does.
        if (!t.equals(keyword))
            error("Expected '" + keyword.toUpperCase() + "' but found '" + t.text + "'.");
    }

    public SqlToken peekToken() throws Exception {
        if (peeked != null)
            return peeked;
        int i = skipBlanks(pos);
        peekStart = i;
        // At the end a fresh empty terminator is returned and pos stays put, so reading past the
        // end keeps giving terminators.
        if (i >= sql.length()) {
            peekEnd = i;
            return peeked = new SqlToken("", TokenType.Terminator);
        }
        char c = sql.charAt(i);
        SqlToken t;
        if (c == ';') {
            t = new SqlToken(";", TokenType.Terminator);
            i++;
        } else if (c == '\'') {
            StringBuilder sb = new StringBuilder();
            // readQuoted returns the index after the closing quote: 'it''s' yields the text it's.
            i = readQuoted(i, '\'', sb);
            t = new SqlToken(sb.toString(), true, TokenType.QuotedStr);
        } else if (c == '[' || c == '"' || isWordStart(c)) {
            // a name of one or more dotted parts; only a single quoted part counts as quoted
            StringBuilder sb = new StringBuilder();
            int parts = 0;
            boolean quoted = false;
            while (true) {
                // Example: dbo.[My Table] takes two passes and gives dbo.My Table, with quoted
                // false because parts is 2.
                parts++;
                c = sql.charAt(i);
                if (c == '[' || c == '"') {
                    i = readQuoted(i, c == '[' ? ']' : '"', sb);
                    quoted = true;
                } else if (c == '*') {
                    sb.append(c);
                    i++;
                    break;
                } else {
                    int s = i;
                    while (i < sql.length() && isWordPart(sql.charAt(i)))
                        i++;
                    sb.append(sql, s, i);
                }
                // A '.' joins only when the next character starts another part. In a. at the end
                // of the text, or before a space, the '.' is left for the next token.
                char n = i + 1 < sql.length() && sql.charAt(i) == '.' ? sql.charAt(i + 1) : ' ';
                if (n == '[' || n == '"' || n == '*' || isWordStart(n)) {
                    sb.append('.');
                    i++;
                } else {
                    break;
                }
            }
            t = new SqlToken(sb.toString(), quoted && parts == 1, TokenType.Identifier);
        } else if (Character.isDigit(c) || (c == '.' && i + 1 < sql.length() && Character.isDigit(sql.charAt(i + 1)))) {
            int s = i;
            boolean dot = false;
            // At most one '.' is taken: 1.2.3 lexes as 1.2 and then .3.
            while (i < sql.length() && (Character.isDigit(sql.charAt(i)) || (sql.charAt(i) == '.' && !dot))) {
                dot |= sql.charAt(i) == '.';
                i++;
            }
            t = new SqlToken(sql.substring(s, i), TokenType.Number);
        } else if (c == '?') {
            // Markers are numbered from 1 in text order, giving ?1, ?2 and so on;
            // SqlToken.toString writes each back as a plain ?.
            t = new SqlToken(SqlToken.paramMarker + ++markers, TokenType.Parameter);
            i++;
        } else if ((c == '@' || c == ':') && i + 1 < sql.length() && isWordPart(sql.charAt(i + 1))) {
            int s = i++;
            while (i < sql.length() && isWordPart(sql.charAt(i)))
                i++;
            t = new SqlToken(sql.substring(s, i), TokenType.Parameter);
        } else {
            String two = sql.length() > i + 1 ? sql.substring(i, i + 2) : "";
            // Only these four pairs are joined; == lexes as two = tokens, and any other character
            // stands alone.
            String op = two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") ? two : String.valueOf(c);
            t = new SqlToken(op, TokenType.Operator);
            i += op.length();
        }
        peekEnd = i;
        return peeked = t;
    }

    /** Reads a quoted text from its opening quote; a doubled closing quote stands for itself. */
    private int readQuoted(int i, char close, StringBuilder sb) throws Exception {
        for (i++; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == close) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == close) {
                    i++;
                } else {
                    return i + 1;
                }
            }
            sb.append(c);
        }
        throw createError("Unterminated quoted text: " + sql.substring(peekStart));
    }

    /** Skips blanks, -- line comments and block comments. */
    private int skipBlanks(int i) {
        while (i < sql.length()) {
            if (Character.isWhitespace(sql.charAt(i))) {
                i++;
            } else if (sql.startsWith("--", i)) {
                // A line comment runs to just past the newline or to the end of the text, and an
                // unclosed block comment also takes the rest.
                int e = sql.indexOf('\n', i);
                i = e < 0 ? sql.length() : e + 1;
            } else if (sql.startsWith("/*", i)) {
                int e = sql.indexOf("*/", i + 2);
                i = e < 0 ? sql.length() : e + 2;
            } else {
                break;
            }
        }
        return i;
    }

    private static boolean isWordStart(char c) {
        // Names may begin with a letter, _, # or $; digits are allowed only after the first
        // character.
        return Character.isLetter(c) || c == '_' || c == '#' || c == '$';
    }

    private static boolean isWordPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$';
    }
}
