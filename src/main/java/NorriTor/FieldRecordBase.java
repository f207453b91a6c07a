package NorriTor;

/**
 * A record written to and read from a DER buffer as one element, whose tag is fieldSize.
 */
abstract class FieldRecordBase {
    protected int fieldSize;

    public abstract void writeFields(Asn1Buffer stream);

    public abstract void readFields(Asn1Buffer stream);

    /** Refuses a record that was read from an element with another tag than fieldSize. */
    protected void afterRead(Asn1Buffer stream) {
        if (stream.lastTag() != fieldSize) {
            throw new PgpException(222, "Type validation error.");
        }
    }
}
