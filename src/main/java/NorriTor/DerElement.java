/*
 * Holds one DER element's tag and content: decode reads it from a byte array when the byte at
 * offset is the tag, and encodeTo writes a header with tag and length followed by the content.
 * decode stores the element's end in a field that decodeFrom and decodeRemainder read, so those
 * depend on decode having run first.
 */
package NorriTor;

import java.util.Arrays;

/**
 * A DER element with its tag. Unless a subclass encodes and decodes its own parts, the element keeps
 * its raw content.
 */
abstract class DerElement {
    protected int tag;
    boolean decoded;
    byte[] content;
    private int end;

    public void encodeTo(DerWriter output) throws DerException {
        if (content == null) {
            throw new DerException("The element has no value to encode.");
        }
        DerWriter element = new DerWriter();
        element.write(content);
        element.wrap(tag);
        output.write(element.toByteArray());
    }

    /**
     * Decodes the content that starts at offset, in data that ends with that content; returns the
     * offset where decoding stopped, or -1 when a part is missing.
     */
    protected int decodeFrom(byte[] data, int offset) {
        content = Arrays.copyOfRange(data, offset, end);
        return end;
    }

    /**
     * Decodes the element at offset if it has this tag, and returns the offset after it; otherwise
     * returns offset, with decoded false.
     */
    public int decode(byte[] data, int offset) {
        decoded = false;
        // The whole byte is compared with tag, so only single-byte tags can match; at or past the
        // end of data nothing is decoded.
        if (offset >= data.length || (data[offset] & 0xFF) != tag) {
            return offset;
        }
        Asn1Buffer reader = new Asn1Buffer(data);
        reader.pos = offset;
        int length = reader.readElement().length;
        end = reader.pos;
        // The copy stops at the element's end, so decodeFrom sees no bytes of a following element;
        // end - length is where the content begins.
        int next = decodeFrom(Arrays.copyOfRange(data, 0, end), end - length);
        // Any stop other than the exact end, including -1, counts as not decoded and hands the
        // caller back its own offset.
        decoded = next == end;
        return decoded ? next : offset;
    }

    /** Skips what is left of this element's content. */
    protected int decodeRemainder(byte[] data, int offset) {
        return end;
    }
}
