/*
 * Holds one lexed token and defines how the parser compares it with keywords and writes it back as
 * SQL.
 */
package NorriTor;

import java.io.Serializable;

/**
 * One token of a sql statement. text holds the content without quotes or escapes; quoted is set
 * for 'literals' and for single [name] or "name" identifiers.
 */
public class SqlToken implements Serializable {

    /**
     * The prefix of the names SqlReader gives to ? markers.
     */
    public static final String paramMarker = "?";

    public String text;
    public TokenType type;
    public boolean quoted;

    public SqlToken(String text, TokenType type) {
        this(text, false, type);
    }

    public SqlToken(String text, boolean quoted, TokenType type) {
        this.text = text;
        this.quoted = quoted;
        this.type = type;
    }

    /** ';' or the end of the text. */
    public boolean isTerminator() {
        return type == TokenType.Terminator;
    }

    public boolean isParameter() {
        return type == TokenType.Parameter;
    }

    /**
     * A String matches an unquoted token of the same text, ignoring case (keywords, punctuation);
     * anything else only the same token.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof String)
            return !quoted && text.equalsIgnoreCase((String)o);
        return this == o;
    }

    /** The token as sql: literals and quoted names are quoted again, a ?n marker is ? again. */
    @Override
    public String toString() {
        // Named parameters such as @id come back as written; only ?n markers turn back into ?.
        if (isParameter() && text.startsWith(paramMarker))
            return paramMarker;
        if (type == TokenType.QuotedStr)
            return "'" + text.replace("'", "''") + "'";
        if (quoted)
            return "[" + text.replace("]", "]]") + "]";
        return text;
    }
}
