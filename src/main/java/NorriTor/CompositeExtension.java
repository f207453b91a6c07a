/*
 * DER SEQUENCE (tag 48) made of a header element followed by a body element. Encoding writes both
 * parts into a scratch writer, wraps them with the tag and appends the bytes to the output.
 * Decoding reads the parts in the same order and returns -1 as soon as either one is not marked
 * decoded.
 */
package NorriTor;

class CompositeExtension extends DerElement {
    public CompositeExtension() {
        this.tag = 48;
    }

    @Override
    public void encodeTo(DerWriter output) throws DerException {
        DerWriter content = new DerWriter();
        this.basicPart.encodeTo(content);
        this.tailPart.encodeTo(content);
        content.wrap(this.tag);
        output.write(content.toByteArray());
    }

    @Override
    protected int decodeFrom(byte[] data, int offset) {
        offset = this.basicPart.decode(data, offset);
        if (!this.basicPart.decoded) {
            return -1;
        } else {
            offset = this.tailPart.decode(data, offset);
            if (!this.tailPart.decoded) {
                return -1;
            } else {
                // The offset after both parts goes to the base class's decodeRemainder, which
                // produces the final result.
                return this.decodeRemainder(data, offset);
            }
        }
    }

    HeaderElement basicPart = new HeaderElement();
    BodyElement tailPart = new BodyElement();
}
