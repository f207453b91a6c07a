/*
 * Splits a string into tokens separated by any character of a delimiter set, and serves them
 * through Enumeration as well as hasMoreTokens/nextToken. setTokens loads the text and delimiters
 * and resets the scan; every later call advances the one shared cursor, pos. With returnDelims
 * true, runs of delimiters between tokens are skipped. With it false, each delimiter closes a
 * field, so empty fields come back as empty strings.
 */
package NorriTor;

import java.util.Enumeration;

class DelimitedTokenizer implements Enumeration {

    private int len;
    private int pos;
    private String str;
    private String delims;
    private boolean returnOneDelim;
    private boolean returnDelims=true;

    /**
     * Largest character in delims, so a character above it is rejected without an indexOf search;
     * 0 when delims is null.
     */
    private char maxDelimChar;

    private boolean peekValid;
    /**
     * Start of the next token as found by hasMoreTokens, or -1 when nextToken must search for it
     * itself.
     */
    private int peekStart;

    public void setReturnDelims(boolean returnDelims) {
        this.returnDelims = returnDelims;
    }

    // constructors --
    DelimitedTokenizer() {
        clear();
    }
    // public methods --
    public void clear() {
        str = "";
        pos = 0;
        peekStart = -1;
        peekValid = false;
        len = 0;
        delims = " \t\n\r\f";
        returnOneDelim = false;
        returnDelims = true;
    }
    public void setTokens(String inStr, String theDelims) {
        // a null delimiter string is treated as empty when skipping
        pos = 0;
        peekStart = -1;
        peekValid = false;
        str = inStr;
        len = str.length();
        delims = theDelims;
        returnOneDelim = false;
        computeMaxDelim();
    }
    private void computeMaxDelim() {
        if (delims==null) {
            maxDelimChar = 0;
            return;
        }
        char maxDc = 0;
        for (int pos=0; pos < delims.length(); pos++) {
            char delc = delims.charAt(pos);
            if (maxDc < delc) maxDc = delc;
        }
        this.maxDelimChar = maxDc;
    }
    public boolean hasMoreTokens() {
        peekStart = skipDelims(pos);
        return (peekStart < len);
    }
    public String nextToken() {
        int nextStart;
        // Reuses the start found by a preceding hasMoreTokens call instead of skipping delimiters
        // again.
        if (peekStart >=0 && !peekValid) nextStart = peekStart;
        else nextStart = skipDelims(pos);
        this.peekValid = false;
        this.peekStart = -1;
        pos = nextStart;
        // Past the end, an empty string is returned and pos stays at len.
        if (nextStart >= len) return "";
        int begPos = nextStart;
        pos = scanToken(pos);
        // Without delimiter skipping, pos moves one past the delimiter that ended the token: for
        // "a,,b" with delims "," the calls yield "a", "", then "b".
        return !returnDelims ? str.substring(begPos, pos++) : str.substring(begPos, pos);
    }
    public boolean hasMoreElements() { return hasMoreTokens(); }
    public Object nextElement() { return nextToken(); }
    // private methods --
    private int skipDelims(int skipPos) {
        // This is only called privately.
        if (delims==null) delims = "";
        int pos;
        pos = skipPos;
        // Without skipping, the token starts right at the cursor, which is what keeps empty
        // fields.
        if (!returnDelims) return pos;
        while ( ! returnOneDelim && pos < len) {
            char c = str.charAt(pos);
            if ((c > this.maxDelimChar) || (delims.indexOf(c) < 0)) break;
            pos++;
        }
        return pos;
    }
    private int scanToken(int scanPos) {
        // This should only be called when we're known to be just before the start of a
        // token. The returned token's end is either the end of the string,
        // or the first delimiter after the token.
        int pos;
        pos = scanPos;
        while (pos < len) {
            char c = str.charAt(pos);
            if ((c <= this.maxDelimChar) && delims.indexOf(c) >= 0) break;
            pos++;
        }
        if (returnOneDelim && (scanPos == pos)) {
            char c = str.charAt(pos);
            if ((c <= this.maxDelimChar) && delims.indexOf(c) >= 0) pos++;
        }
        return pos;
    }
}
