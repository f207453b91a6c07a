/*
 * ASN.1 SEQUENCE (tag 48) of purpose records. addPurpose collects StringValueRecord entries.
 * encodeValue writes each entry into a scratch buffer, wraps it with the tag and appends it to the
 * output. decodeValue rebuilds the list from the input sequence, reading until its end.
 */
package NorriTor;

import java.util.Vector;

class ExtendedKeyUsage extends Asn1Structure {
    public ExtendedKeyUsage() {
        this.tag = 48;
    }

    public void addPurpose(StringValueRecord purpose) {
        this.purposes.add(purpose);
    }

    @Override
    public void encodeValue(Asn1Buffer output) throws PgpException {
        Asn1Buffer content = new Asn1Buffer();

        for(int i = 0; i < this.purposes.size(); ++i) {
            // The raw Vector accepts any object, so each element is checked while encoding, and a
            // wrong type stops the encoding with code 222.
            if (!(this.purposes.get(i) instanceof StringValueRecord)) {
                throw new PgpException(222, "Type validation error in ExtKeyUsage.");
            }

            StringValueRecord purpose = (StringValueRecord)this.purposes.get(i);
            purpose.encodeValue(content);
        }

        content.wrapWithTag(this.tag);
        output.append(content.getData(), content.getStart(), content.getLength(), content.getHeaderLength());
    }

    @Override
    public void decodeValue(Asn1Buffer input) throws PgpException {
        Asn1Buffer content = input.readSequence();
        checkTag(content);
        // Decoding replaces any purposes added earlier instead of appending to them.
        this.purposes = new Vector();

        while(!content.atEnd()) {
            StringValueRecord purpose = new StringValueRecord();
            purpose.decodeValue(content);
            this.purposes.add(purpose);
        }

        content.endSequence();
    }

    Vector purposes = new Vector();
}
