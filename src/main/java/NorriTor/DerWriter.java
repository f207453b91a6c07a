/*
 * Buffers encoded bytes and can wrap all of them in one tag, which nests: write the children,
 * wrap, then write the result into a parent writer.
 */
package NorriTor;

import java.io.ByteArrayOutputStream;

/**
 * Collects DER elements and wraps them in one tag.
 */
class DerWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    void write(byte[] bytes) {
        out.writeBytes(bytes);
    }

    /** Turns what was written into the content of one element with the tag. */
    void wrap(int tag) {
        byte[] content = out.toByteArray();
        // The reset comes before rewriting, so the buffer ends up holding the header and then the
        // content only.
        out.reset();
        out.writeBytes(Asn1Buffer.header(tag, content.length));
        out.writeBytes(content);
    }

    byte[] toByteArray() {
        return out.toByteArray();
    }
}
