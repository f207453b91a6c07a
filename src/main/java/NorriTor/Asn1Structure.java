/*
 * Base of the ASN.1 types that encode into and decode from an Asn1Buffer; tag holds the tag a
 * value is expected under.
 */
package NorriTor;

/**
 * An ASN.1 structure that encodes itself to and decodes itself from a DER buffer.
 */
abstract class Asn1Structure {
    protected int tag;

    public abstract void encodeValue(Asn1Buffer output);

    public abstract void decodeValue(Asn1Buffer input);

    /** Refuses a structure that was read under another tag than this one's. */
    protected void checkTag(Asn1Buffer input) {
        // lastTag is -1 before any read, so checking a fresh buffer fails unless tag is also -1.
        if (input.lastTag() != tag) {
            throw new PgpException(222, "Type validation error.");
        }
    }
}
