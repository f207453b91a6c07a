package NorriTor;

class StringValueRecord extends FieldRecordBase
{
    String value;

    public StringValueRecord()
    {
        // Width passed to writeString when the value is written.
        fieldSize = 6;
    }

    @Override
    public void writeFields(Asn1Buffer stream)
                     throws PgpException
    {
        stream.writeString(value, fieldSize);
    }

    @Override
    public void readFields(Asn1Buffer stream)
                    throws PgpException
    {
        value = stream.readString();
        afterRead(stream);
    }
}
