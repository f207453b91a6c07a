/*
 * Holds two strings, both empty by default. Static helpers copy and compare pairs, treating null
 * as a pair of empty strings.
 */
package NorriTor;

public class StringPair extends CloneableObject {
    private String first;
    private String second;

    public StringPair() {
        this("", "");
    }

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return this.first;
    }

    public String getSecond() {
        return this.second;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * A null source gives null, and a source that is not a StringPair gives an empty pair instead
     * of failing.
     */
    public static StringPair copyOf(Object source) {
        if (source == null) {
            return null;
        } else {
            StringPair copy = new StringPair();
            if (source instanceof StringPair) {
                StringPair original = (StringPair)source;
                copy.first = original.first;
                copy.second = original.second;
            }

            return copy;
        }
    }

    /**
     * A null side counts as two empty strings, so two nulls are equal. A non-null argument that is
     * not a StringPair throws ClassCastException. A null string on the left pair throws
     * NullPointerException, while a null string on the right only compares unequal.
     */
    public static boolean pairEquals(Object left, Object right) {
        StringPair leftPair = left == null ? new StringPair() : (StringPair)left;
        StringPair rightPair = right == null ? new StringPair() : (StringPair)right;
        return leftPair.first.equals(rightPair.first) && leftPair.second.equals(rightPair.second);
    }
}
