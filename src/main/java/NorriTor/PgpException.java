/*
 * An unchecked error that carries an int code beside its message. Wrapping another exception
 * copies that exception's code when it is itself a PgpException, and uses 0 otherwise.
 */
package NorriTor;

/**
 * An error of the security components (ASN.1, signatures, PGP and S/MIME), with its code.
 */
public class PgpException extends RuntimeException {

    private final int code;

    public PgpException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** Wraps an error of a lower layer; a PgpException keeps its own code. */
    public PgpException(Exception cause) {
        super(describe(cause), cause);
        this.code = cause instanceof PgpException ? ((PgpException)cause).getCode() : 0;
    }

    public int getCode() {
        return code;
    }

    /** The message of an error, or its type when it has none. */
    public static String describe(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    /** As {@link #describe(Exception)}, led by the error's type when withType is set. */
    public static String describe(Exception e, boolean withType) {
        // getSimpleName drops the package, unlike the fallback in describe(e), which uses the full
        // class name.
        return withType ? e.getClass().getSimpleName() + ": " + describe(e) : describe(e);
    }
}
