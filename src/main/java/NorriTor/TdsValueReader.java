/*
 * Static helpers that decode values from a TdsInputStream. Each value reader consumes exactly one
 * value at the current position and returns a boxed Java value, or null when the length prefix
 * marks it absent. readBytes, readString and readPassword instead jump to an offset and restore
 * the position afterwards, so they can pull fields without disturbing sequential reading. Every
 * value reader turns any failure into a TdsException with code 20 carrying the caught exception's
 * text. Readers for unsupported types throw before reading anything.
 */
package NorriTor;

import java.io.IOException;

class TdsValueReader
{

  /**
   * Reads at offset and then returns to the marked position. reset sits in finally, so a failed
   * seek or short read still restores the stream before the exception escapes. A length of zero or
   * less returns null without touching the stream.
   */
  public static byte[] readBytes(TdsInputStream inputStream, int offset, int length) throws IOException 
  {
	byte[] result = null;
	if(length > 0)
	{
		inputStream.mark();
		try
		{
			inputStream.seek(offset);
			result = inputStream.readBytes(length);
		} 
		finally 
		{
			inputStream.reset();
		}
	}
	
    return result;
  }

  public static String readString(TdsInputStream inputStream, int offset, int length) throws IOException 
  {
	String result = null;
	if(length > 0)
	{
		inputStream.mark();
		try
		{
			inputStream.seek(offset);
			// length is doubled before readUnicode, the same way readUnicodeString treats its
			// length prefix.
			result = inputStream.readUnicode(length * 2);
		} 
		finally 
		{
			inputStream.reset();
		}
	}
	
    return result;
  }
  
  public static String readPassword(TdsInputStream inputStream, int offset, int length) throws IOException 
  {
	String result = null;
	if(length > 0)
	{
		inputStream.mark();
		try
		{
			inputStream.seek(offset);
			// Reads length*2 raw bytes and passes them to the TdsCodec decoder instead of
			// readUnicode; length 5 reads 10 bytes.
			result = TdsCodec.decodeObfuscatedString(inputStream.readBytes(length*2));
		} 
		finally 
		{
			inputStream.reset();
		}
	}
	
    return result;
  }
  
  /**
   * NULL-typed values are not supported.
   */
  public static Object readNullType(TdsInputStream inputStream) throws TdsException {
    try
    {
    	// The code-1 exception thrown here is caught just below and rethrown with code 20, so
    	// callers only ever see code 20. The other unsupported readers that throw inside their try
    	// behave the same way.
    	throw new TdsException(1, TdsMessages.unsupported("NULLTYPE"));
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read a one-byte integer (8 bits unscaled).
   */
  public static Object readTinyInt(TdsInputStream inputStream) throws TdsException {
    try {
      // Returned as an unsigned Integer from 0 to 255, unlike readSmallInt, which reinterprets its
      // value as signed.
      return inputStream.readUnsignedByte();}
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read an integer encoded in the lowest bit of a single byte.
   */
  public static Object readBit(TdsInputStream inputStream) throws TdsException {
    try {
      // Only the lowest bit counts, so 0x03 gives true and 0x02 gives false; the result is a
      // Boolean.
      return 0 < (inputStream.readUnsignedByte() & 0x1);}
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read a two-byte integer.
   */
  public static Object readSmallInt(TdsInputStream inputStream) throws TdsException {
    try {
      // The unsigned read is narrowed to short, so 0xFFFF comes back as -1 and the result is a
      // signed Short.
      return (short) inputStream.readUnsignedShort();}
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read a four-byte integer.
   */
  public static Object readInt(TdsInputStream inputStream) throws TdsException {
    try {
      return inputStream.readInt();}
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read a four-byte SmallDateTime value.
   */
  public static Object readSmallDateTime(TdsInputStream inputStream) throws TdsException {
    try {
      // Exactly four bytes with no length prefix; readDateTimeN handles the prefixed form of the
      // same encoding.
      return TdsValueDecoder.decodeSmallDateTime(inputStream.readBytes(4));}
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read a four-byte floating point value.
   */
  public static Object readReal(TdsInputStream inputStream) throws TdsException {
    try {
      return inputStream.readFloat();}
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Eight-byte money values are not supported.
   */
  public static Object readMoney(TdsInputStream inputStream) throws TdsException {
    try {
       throw new TdsException(20, TdsMessages.unsupported("MONEYTYPE"));
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read an eight-byte DateTime value.
   */
  public static Object readDateTime(TdsInputStream inputStream) throws TdsException {
    try {
      // Exactly eight bytes with no length prefix, decoded the same way as width 8 in
      // readDateTimeN.
      return TdsValueDecoder.decodeDateTime(inputStream.readBytes(8));}
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read an eight-byte floating point value.
   */
  public static Object readFloat(TdsInputStream inputStream) throws TdsException {
    try {
      return inputStream.readDouble();}
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Four-byte money values are not supported.
   */
  public static Object readMoney4(TdsInputStream inputStream) throws TdsException {
    try {
      throw new TdsException(20, TdsMessages.unsupported("MONEY4"));
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read an eight-byte integer.
   */
  public static Object readInt64(TdsInputStream inputStream) throws TdsException {
    try
    {
      return inputStream.readLong();
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read a length-prefixed GUID value.
   */
  public static Object readGuid(TdsInputStream inputStream) throws TdsException {
    try {
	  // 0 marks null and 16 is the only accepted size; any other prefix throws after the prefix
	  // byte has been consumed.
	  int varLen = inputStream.readUnsignedByte();
	  switch(varLen){
		case 0x00: /*null*/ return null;
		case 0x10: return TdsValueDecoder.decodeGuid(inputStream.readBytes(varLen));		
		default: throw new TdsException(20, TdsMessages.badLength(varLen,"GUIDTYPE"));
	  }
      }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read an INT after getting its size (1,2,4,8 bytes).
   */
  public static Object readIntN(TdsInputStream inputStream) throws TdsException {
    try
    {
      int varLen = inputStream.readUnsignedByte();

      // The boxed type follows the width: 1 gives an unsigned Integer, 2 a signed Short, 4 an
      // Integer and 8 a Long. Callers must not assume a single type.
      switch(varLen){
        case 0x00: return null;
        case 0x01: return inputStream.readUnsignedByte();
        case 0x02: return (short) inputStream.readUnsignedShort();
        case 0x04: return inputStream.readInt();
        case 0x08: return inputStream.readLong();
        default:   throw new TdsException(1, TdsMessages.unsupported("INT(" + varLen + ")"));
      }
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * DECIMAL and NUMERIC values without a length are not supported.
   */
  public static Object readDecimal(TdsInputStream inputStream) throws TdsException {
    try
    {
        throw new TdsException(20, TdsMessages.unsupported("DECIMALTYPE and NUMERICTYPE"));
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }
  
  /**
   * Read a sized BIT value.
   */
  public static Object readBitN(TdsInputStream inputStream) throws TdsException {
     try
     {
		// Prefix 0 means null and 1 is the only other accepted width; the value is the low bit of
		// the next byte, returned as a Boolean.
		int varLen = inputStream.readUnsignedByte();
	    switch(varLen){
	    	case 0x00: return null;
			case 0x01: return 0 < (inputStream.readUnsignedByte() & 0x1);
			default: throw new TdsException(1, TdsMessages.unsupported("BIT(" + varLen + ")"));
		}
     }
     catch (java.lang.Exception e){
       throw new TdsException(20,ExceptionText.of(e));
     }
  }

   /**
   * Read a sized DECIMAL or NUMERIC value.
   */
  public static Object readDecimalN(TdsInputStream inputStream, short p, short s) throws TdsException {
    int varLen;
    double value;
    long low8 = 0;
    int sign = 0;

    try
    {
      varLen = inputStream.readUnsignedByte();

      if(varLen == 0){
        return null;
      }

      // Prefix 5 is a sign byte plus a four-byte integer, and 9 is a sign byte plus an eight-byte
      // integer. p appears only in the error text.
      if(varLen == 5){
         sign = inputStream.readUnsignedByte();
         low8 = inputStream.readInt();
        }else if(varLen == 9){
         sign = inputStream.readUnsignedByte();
         low8 = inputStream.readLong();
        }else{
          throw new TdsException(1, TdsMessages.unsupported("DECIMALN(" + p + ", " + s + ")" + "VARLEN: " + varLen));
      }
      // The integer is divided by 10 to the power s, and a sign byte of 0 makes it negative. With
      // s 2 and integer 12345, sign 1 gives 123.45 and sign 0 gives -123.45; the result is a
      // Double.
      value = low8 / Math.pow(10,s);
      if(sign==0){ value = -value;}
      return value;
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read a length-byte floating point value.
   */
  public static Object readFloatN(TdsInputStream inputStream) throws TdsException {
    try
    {
      int varLen = inputStream.readUnsignedByte();
      // Prefix 4 returns a Float and 8 a Double, so the boxed type depends on the width; 0 is
      // null.
      switch(varLen){
        case 0x0: return null;
        case 0x4: return inputStream.readFloat();
	    case 0x8: return inputStream.readDouble();
	    default: throw new TdsException(1, TdsMessages.unsupported("FLTN() VARLEN: " + varLen));
      }
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Length-prefixed money values are not supported.
   */
  public static Object readMoneyN(TdsInputStream inputStream) throws TdsException {
    // Unlike the other unsupported readers this throws without a try block, so its message reaches
    // the caller unwrapped.
    throw new TdsException(20, TdsMessages.unsupported("MONEYN"));
  }

  /**
   * Read a length-byte long or short DateTime value.
   */
  public static Object readDateTimeN(TdsInputStream inputStream) throws TdsException {
    try
    {
      int varLen = inputStream.readUnsignedByte();
      // Prefix 4 goes to the short decoder and 8 to the full one, each reading exactly that many
      // bytes; 0 is null.
      switch(varLen){
        case 0x00: return null;
        case 0x04: return TdsValueDecoder.decodeSmallDateTime(inputStream.readBytes(varLen));
        case 0x08: return TdsValueDecoder.decodeDateTime(inputStream.readBytes(varLen));
        default: throw new TdsException(1, TdsMessages.unsupported("DATETIMN(" + varLen + ")"));
      }
    }
    catch (java.lang.Exception e){
      throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read a date value of 3 bytes
   */
  public static Object readDateN(TdsInputStream inputStream) throws TdsException {
    try
    {
      int varLen = inputStream.readUnsignedByte();
      switch(varLen){
        case 0x00: return null;
        // Three bytes is the only accepted width besides the null prefix 0.
        case 0x03: return TdsValueDecoder.decodeDate(inputStream.readBytes(varLen));
        default: throw new TdsException(1, TdsMessages.unsupported("DATENTYPE() VARLEN: " + varLen));
      }
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }
  
  /**
   * Read a Time value (variable span)
   */
  public static Object readTimeN(TdsInputStream inputStream,short Scale) throws TdsException{
    try
    {
      int varLen = inputStream.readUnsignedByte();
      // Widths 3, 4 and 5 all go to decodeTime with the same Scale; the decoder sees the width
      // only through the length of the byte array.
      switch(varLen){
        case 0x00: return null;
        case 0x03: return TdsValueDecoder.decodeTime(inputStream.readBytes(varLen),Scale);
        case 0x04: return TdsValueDecoder.decodeTime(inputStream.readBytes(varLen),Scale);
        case 0x05: return TdsValueDecoder.decodeTime(inputStream.readBytes(varLen),Scale);
        default: throw new TdsException(1, TdsMessages.unsupported("TIMENTYPE(" + Scale + ") VARLEN: " + varLen));
      }
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }
  
  /**
   * Read a DateTime2 value (variable span)
   */
  public static Object readDateTime2N(TdsInputStream inputStream,short Scale) throws TdsException {
    try
    {
      int varLen = inputStream.readUnsignedByte();
      // Widths 6 to 8 are accepted, each passed to decodeDateTime2 with Scale and a byte array of
      // exactly that length.
      switch(varLen){
        case 0x00: return null;
        case 0x06: return TdsValueDecoder.decodeDateTime2(inputStream.readBytes(varLen),Scale);
        case 0x07: return TdsValueDecoder.decodeDateTime2(inputStream.readBytes(varLen),Scale);
        case 0x08: return TdsValueDecoder.decodeDateTime2(inputStream.readBytes(varLen),Scale);
        default: throw new TdsException(1, TdsMessages.unsupported("TIMENTYPE(" + Scale + ") VARLEN: " + varLen));
      }
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }
   
  /**
   * DateTimeOffset values are not supported.
   */
  public static Object readDateTimeOffsetN(TdsInputStream inputStream) throws TdsException {
    try
    {
        throw new TdsException(1, TdsMessages.unsupported("DATETIMEOFFSETN"));
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }
  
	/**
   * Fixed-length character values are not supported.
   */
  public static Object readChar(TdsInputStream inputStream) throws TdsException {
    try {
      throw new TdsException(1, TdsMessages.unsupported("CHAR"));}
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }

  }

  /**
   * Variable-length character values of this type are not supported.
   */
  public static Object readVarChar(TdsInputStream inputStream) throws TdsException {
    try {
      throw new TdsException(1, TdsMessages.unsupported("VARCHAR"));}
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Fixed-length binary values of this type are not supported.
   */
  public static Object readBinary(TdsInputStream inputStream) throws TdsException {
    
    try {
      throw new TdsException(1, TdsMessages.unsupported("BINARY"));}
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Variable-length binary values of this type are not supported.
   */
  public static Object readVarBinary(TdsInputStream inputStream) throws TdsException {
    
    try {
      throw new TdsException(1, TdsMessages.unsupported("VARBINARY"));}
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  public static Object readLargeValue(TdsInputStream inputStream, long version, int fieldSize) throws TdsException {
	byte[] plpBytes;
	int plpSize;
	try {
		// The chunked form is used only when the negotiated version is at least VERSION_7_2 and
		// the column size is 0xFFFF. Otherwise a two-byte length prefix is read.
		if(version>=TdsCodec.VERSION_7_2 && fieldSize==0xFFFF){
			//Partially length-prefixed type
		    plpBytes = inputStream.readBytes(8);
	
			// An eight-byte header of all 0xFF bytes (each -1 as a signed byte) means null.
			// Otherwise the header value is not used, and the length comes from the chunks.
			if(plpBytes[0]==-1 && plpBytes[1]==-1
			&& plpBytes[2]==-1 && plpBytes[3]==-1
			&& plpBytes[4]==-1 && plpBytes[5]==-1
			&& plpBytes[6]==-1 && plpBytes[7]==-1) return null;
			
			//Chunks, each with its length, up to a zero length
			java.io.ByteArrayOutputStream payload = new java.io.ByteArrayOutputStream();
			// Each chunk is a four-byte length followed by that many bytes, ending at a zero
			// length. Chunks of 3 and 2 bytes and then 0 yield a 5-byte array; a negative length
			// throws.
			while((plpSize = inputStream.readInt()) != 0){
				if(plpSize < 0) throw new TdsException(20, TdsMessages.badLength(plpSize, "PLPTYPE"));
				payload.writeBytes(inputStream.readBytes(plpSize));
			}
			return payload.toByteArray();
		}else{
			//Normal variable-length type
			plpSize = inputStream.readUnsignedShort();
			
			//Payload
			if(plpSize==0xFFFF) return null;
			// 0xFFFF in the two-byte prefix means null, so the largest value readable on this path
			// is 65534 bytes.
			return inputStream.readBytes(plpSize);
		}
	}catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
	}
  }
	
  /**
   * cs is needed for every non-null value, because it turns the raw bytes into text.
   */
  public static Object readBigVarChar(TdsInputStream inputStream, Collation cs) throws TdsException{
	byte[] raw;
	int len;
	try {
		len = inputStream.readUnsignedShort();
		if(len==0xFFFF) return null;
		raw = inputStream.readBytes(len);
		// Text comes from the column's Collation rather than from readUnicode, so the byte count
		// is passed unchanged.
		return cs.decode(raw,0,raw.length);
	}catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
	}
  }
  
  /**
   * Same two-byte prefix and 0xFFFF null marker as readBigVarChar, but the raw bytes are returned.
   */
  public static Object readBigBinary(TdsInputStream inputStream) throws TdsException{
	int len;
	try {
		len = inputStream.readUnsignedShort();
		if(len==0xFFFF) return null;
		return inputStream.readBytes(len);
	}catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
	}
  }
  
  /**
   * Reads the same layout as readBigVarChar: two-byte length, 0xFFFF as null, and bytes decoded
   * through cs.
   */
  public static Object readBigChar(TdsInputStream inputStream, Collation cs) throws TdsException {
	int len;
    byte[] byteval;
    try
    {
      len = inputStream.readUnsignedShort();
      if(len==0xFFFF) return null;
      byteval = inputStream.readBytes(len);
      return cs.decode(byteval, 0, byteval.length);
    }
    catch (java.lang.Exception e){
      throw new TdsException(20,ExceptionText.of(e));
    }
  }
  
  /**
   * Read a two-byte length-limited variable-length Unicode character value.
   * Parsed to Java String.
   */
  public static Object readNVarChar(TdsInputStream inputStream) throws TdsException {
	int len;
	try {
	      len = inputStream.readUnsignedShort();
	      if(len==0xFFFF) return null;
	      // The prefix goes to readUnicode without doubling, unlike readUnicodeString, which
	      // doubles its prefix before the same call.
	      return inputStream.readUnicode(len);
	}catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
	}
  }

   /**
   * Read a two-byte length-limited variable-length Unicode text value.
   * Parsed to Java String.
   */
  public static Object readNChar(TdsInputStream inputStream) throws TdsException {
	int len;
	try {
	      len = inputStream.readUnsignedShort();
	      if(len==0xFFFF) return null;
	      // Same layout and handling as readNVarChar, including the undoubled prefix.
	      return inputStream.readUnicode(len);
	}catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
	}
  }
  
  public static Object readXml(TdsInputStream inputStream) throws TdsException {
	  try {
	      throw new TdsException(1, TdsMessages.unsupported("XMLTYPE"));}
	    catch (java.lang.Exception e){
	    	throw new TdsException(20,ExceptionText.of(e));
	    }
  }
  
  public static Object readUdt(TdsInputStream inputStream) throws TdsException {
	  try {
	      throw new TdsException(1, TdsMessages.unsupported("UDTTYPE"));}
	    catch (java.lang.Exception e){
	    	throw new TdsException(20,ExceptionText.of(e));
	    }
}
  
  /**
   * Read a four-byte length-limited variable-length text value.
   * A length of -1 means null.
   */
  public static Object readText(TdsInputStream inputStream, Collation cs) throws TdsException {
    int len;
    byte[] byteval;
    try
    {
      len = inputStream.readInt();
      // As an int, 0xFFFFFFFF is -1, so that length alone means null; any other negative length
      // throws.
      if(len==0xFFFFFFFF) return null;
      if(len < 0) throw new TdsException(20, TdsMessages.badLength(len, "TEXTTYPE"));
      byteval = inputStream.readBytes(len);

      // Bytes are decoded through the column's Collation, as in readBigVarChar.
      return cs.decode(byteval, 0, byteval.length);
    }
    catch (java.lang.Exception e){
      throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Image values are not supported.
   */
  public static Object readImage(TdsInputStream inputStream) throws TdsException {
    try {
      throw new TdsException(1, TdsMessages.unsupported("IMAGETYPE"));
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }
  
  /**
   * Read a four-byte length-limited variable-length text value.
   * A length of -1 means null.
   */
  public static Object readNText(TdsInputStream inputStream) throws TdsException {
    int len;
    try
    {
      len = inputStream.readInt();
      if(len==0xFFFFFFFF) return null;
      if(len < 0) throw new TdsException(20, TdsMessages.badLength(len, "NTEXTTYPE"));
      // Uses the same -1 null rule as readText, but the bytes become text through readUnicode with
      // the length undoubled rather than through a Collation.
      return inputStream.readUnicode(len);
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
     }
  }
   
  /**
   * SSVARIANT values are not supported.
   */
  public static Object readSsVariant(TdsInputStream inputStream) throws TdsException {
    try {
      throw new TdsException(1, TdsMessages.unsupported("SSVARIANTTYPE"));
    }
    catch (java.lang.Exception e){
    	throw new TdsException(20,ExceptionText.of(e));
    }
  }

  /**
   * Read one byte as a length, and create a Unicode String from the next 2*length bytes.
   */
  public static String readShortUnicodeString(TdsInputStream inputStream) throws IOException {
    String value;

    // Read Unicode string length (one byte)
    short len = (short)inputStream.readUnsignedByte();

    // Create a java.lang.String from the following 2*len bytes.
    if(len>0){
      // The one-byte prefix limits len to 255, so at most 510 bytes are read.
      value = inputStream.readUnicode(len*2);
    } else {
      // A zero length gives an empty string, never null, unlike the column readers above.
      value = "";
    }

    return value;
  }

  public static byte[] readShortBytes(TdsInputStream inputStream) throws IOException {
     byte[] value;
     short len = (short)inputStream.readUnsignedByte();

     if(len>0){
       value = inputStream.readBytes(len);
     } else {
       // A zero length gives an empty array rather than null; the one-byte prefix limits the
       // result to 255 bytes.
       value = new byte[0];
     }
     return value;
  }

  /**
   * Read two bytes as a length, and create a Unicode String from the next 2 * length bytes.
   */
  public static String readUnicodeString(TdsInputStream inputStream) throws IOException {
    String value;

    // Read Unicode string length (two bytes)
    int len = inputStream.readUnsignedShort();

    // Create a java.lang.String from the following 2*len bytes.
    if(len>0){
      // The prefix can be up to 65535, so at most 131070 bytes are read, well inside int range.
      value = inputStream.readUnicode(len*2);
    } else {
      value = "";
    }

    return value;
  }


  /**
   * Read two bytes as a length, and create a byte array from the next length bytes.
   */
   public static byte[] readLongBytes(TdsInputStream inputStream) throws IOException {

     byte[] value;
     int len = inputStream.readUnsignedShort();

     if(len>0){
       value = inputStream.readBytes(len);
     } else {
       // Gives an empty array for zero; unlike readBigBinary, 0xFFFF here is an ordinary length of
       // 65535, not null.
       value = new byte[0];
     }
     return value;
   }
}
