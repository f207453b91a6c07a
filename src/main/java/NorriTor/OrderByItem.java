/*
 * One ORDER BY item. toSql writes a quoted token in its quoted form and otherwise uses text,
 * adding " DESC" when descending, as in "name DESC".
 */
package NorriTor;

import java.io.Serializable;

/**
 * One ORDER BY item: a column name or a column position, ascending unless descending is set.
 */
public class OrderByItem implements Serializable {

    public SqlToken token;
    public String text;
    boolean descending;

    public OrderByItem(SqlToken token) {
        this.token = token;
        this.text = token.text;
    }

    String toSql() {
        return (token.quoted ? token.toString() : text) + (descending ? " DESC" : "");
    }
}
