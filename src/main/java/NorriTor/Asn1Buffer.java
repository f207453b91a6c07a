/*
 * Reads and writes DER. As a reader it walks elements between pos and end of a byte array.
 * enterSequence narrows end so that later reads stay inside a SEQUENCE, and endSequence then
 * checks that nothing is left; readSequence instead returns the content as a buffer of its own. As
 * a writer it appends elements to an output stream, and wrapWithTag puts one header around
 * everything written, after which getLength and getHeaderLength describe that element. Tags are
 * read as single bytes, lengths of at most three octets are accepted, and malformed input raises
 * PgpException 280.
 */
package NorriTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * A DER buffer: a reader over encoded elements, or a writer that collects elements and wraps them
 * in one tag. Indefinite lengths are refused.
 */
class Asn1Buffer {
    // reader
    private byte[] data;
    /**
     * Offset of the next element to read; it is package-visible, so callers can read or move it.
     */
    int pos;
    /**
     * Reads stop here. It starts at data.length and becomes the sequence's end after
     * enterSequence.
     */
    private int end;
    /**
     * Stays -1 until an element has been read.
     */
    private int tag = -1;
    /**
     * Header offset of the element read last, kept so that readString can rebuild the whole
     * encoding.
     */
    private int elementStart;
    // writer
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Header length of the element built by wrapWithTag; 0 before that call.
     */
    private int headerLength;

    Asn1Buffer() {
    }

    Asn1Buffer(byte[] data) {
        this.data = data;
        this.end = data.length;
    }

    /** The tag of the element read last (of a sequence read with readSequence: its own tag). */
    int lastTag() {
        return tag;
    }

    boolean atEnd() {
        return pos >= end;
    }

    /** Reads the next element and returns its content. */
    byte[] readElement() {
        // An element needs at least a tag byte and a length byte.
        if (end - pos < 2) {
            throw error();
        }
        elementStart = pos;
        int t = data[pos++] & 0xFF;
        int length = data[pos++] & 0xFF;
        // In the long form, the low seven bits count the length octets that follow: 0x82 0x01 0x00
        // means 256 bytes.
        if (length > 0x7F) {
            int n = length & 0x7F;
            // n = 0 is the indefinite length. More than three octets are refused, which keeps the
            // length well within an int.
            if (n == 0 || n > 3 || end - pos < n) {
                throw error();
            }
            for (length = 0; n > 0; n--) {
                length = (length << 8) | (data[pos++] & 0xFF);
            }
        }
        if (length > end - pos) {
            throw error();
        }
        // tag is updated only once the element is known to fit.
        tag = t;
        pos += length;
        return Arrays.copyOfRange(data, pos - length, pos);
    }

    void skipElement() {
        readElement();
    }

    /** Moves into the content of the SEQUENCE that comes next. */
    void enterSequence() {
        byte[] content = readElement();
        if (tag != 0x30) {
            throw error();
        }
        // readElement left pos after the content. end becomes that point and pos goes back to the
        // content start, so the outer end is not kept.
        end = pos;
        pos -= content.length;
    }

    /** Refuses bytes left over in the sequence. */
    void endSequence() {
        if (pos != end) {
            throw error();
        }
    }

    /** The next element as a buffer of its own, which remembers the element's tag. */
    Asn1Buffer readSequence() {
        Asn1Buffer content = new Asn1Buffer(readElement());
        // The tag is set on the new buffer so that lastTag, and with it Asn1Structure.checkTag,
        // sees the sequence's own tag before any inner read.
        content.tag = tag;
        return content;
    }

    /** Reads a NULL if one comes next. */
    void readNull() {
        // Tag 5 is NULL; any other element is left unread.
        if (pos < end && data[pos] == 5) {
            readElement();
        }
    }

    String readObjectId() {
        return readString();
    }

    /** The next element as text: an OBJECT IDENTIFIER in dotted form, any other as UTF-8. */
    String readString() {
        byte[] content = readElement();
        if (tag == 6) {
            // ASN1ObjectIdentifier.getInstance parses a full encoding, so the header is included
            // by copying from elementStart to pos.
            return ASN1ObjectIdentifier.getInstance(Arrays.copyOfRange(data, elementStart, pos)).getId();
        }
        return new String(content, StandardCharsets.UTF_8);
    }

    /** Writes value as an element with the tag: for tag 6 (OBJECT IDENTIFIER) from its dotted form. */
    void writeString(String value, int tag) {
        try {
            if (tag == 6) {
                // getEncoded returns the whole element with its header, so no header is written
                // here.
                out.writeBytes(new ASN1ObjectIdentifier(value).getEncoded());
            } else {
                byte[] content = value.getBytes(StandardCharsets.UTF_8);
                out.writeBytes(header(tag, content.length));
                out.writeBytes(content);
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new PgpException(e);
        }
    }

    /** Copies an element (header and content) into this buffer. */
    void append(byte[] data, int start, int length, int headerLength) {
        // length counts only the content, so headerLength is added to copy the element whole.
        out.write(data, start, headerLength + length);
    }

    /** Turns what was written into the content of one element with the tag. */
    void wrapWithTag(int tag) {
        byte[] content = out.toByteArray();
        byte[] header = header(tag, content.length);
        // The content is already copied into a local array, so the stream can be reset and
        // refilled with the header first and the content after it.
        out.reset();
        out.writeBytes(header);
        out.writeBytes(content);
        headerLength = header.length;
    }

    byte[] getData() {
        return out.toByteArray();
    }

    int getStart() {
        // The wrapped element always starts at offset 0 of getData.
        return 0;
    }

    int getLength() {
        // After wrapWithTag this is the content length; before it, with headerLength at 0, it is
        // the number of bytes written.
        return out.size() - headerLength;
    }

    int getHeaderLength() {
        return headerLength;
    }

    /** The DER tag and length octets of an element. */
    static byte[] header(int tag, int length) {
        // The short form covers lengths up to 127, which give two bytes: tag and 0x7F.
        if (length < 0x80) {
            return new byte[] {(byte)tag, (byte)length};
        }
        // n counts the bytes the length needs. 300 needs two and gives tag, 0x82, 0x01, 0x2C; 128
        // needs one and gives tag, 0x81, 0x80.
        int n = 1;
        while (length >>> (8 * n) != 0) {
            n++;
        }
        byte[] header = new byte[2 + n];
        header[0] = (byte)tag;
        header[1] = (byte)(0x80 | n);
        for (int i = 0; i < n; i++) {
            header[2 + i] = (byte)(length >>> (8 * (n - 1 - i)));
        }
        return header;
    }

    private static PgpException error() {
        return new PgpException(280, "Invalid ASN.1 encoding.");
    }
}
