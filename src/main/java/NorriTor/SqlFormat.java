/*
 * Carries one immutable flag for writing statements back; DEFAULT is the shared non-optimizing
 * instance.
 */
package NorriTor;

/**
 * How a parsed statement is written back as text. An optimizing format lets a select run its
 * optimizer first.
 */
public class SqlFormat {

    public static final SqlFormat DEFAULT = new SqlFormat(false);

    private final boolean optimizing;

    public SqlFormat(boolean optimizing) {
        this.optimizing = optimizing;
    }

    public boolean isOptimizing() {
        return optimizing;
    }
}
