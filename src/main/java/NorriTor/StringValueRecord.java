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
    public void writeFields(FieldStream stream)
                     throws ZipException
    {
        stream.writeString(value, fieldSize);
    }

    @Override
    public void readFields(FieldStream stream)
                    throws ZipException
    {
        value = stream.readString();
        afterRead(stream);
    }
}
