/*
 * Holds one ASN.1 string value, written with writeString under the record's tag and read back with
 * readString, after which checkTag checks the tag.
 */
package NorriTor;

class StringValueRecord extends Asn1Structure
{
    String value;

    public StringValueRecord()
    {
        // Tag 6: OBJECT IDENTIFIER.
        tag = 6;
    }

    @Override
    public void encodeValue(Asn1Buffer stream)
                     throws PgpException
    {
        stream.writeString(value, tag);
    }

    @Override
    public void decodeValue(Asn1Buffer stream)
                    throws PgpException
    {
        value = stream.readString();
        checkTag(stream);
    }
}
