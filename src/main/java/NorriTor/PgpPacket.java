package NorriTor;

import java.util.Vector;

/**
 A packet or subpacket with a tag and a body.  The body is written
 out when the bytes are requested, and raw bytes that were loaded are
 marked for parsing.
 */
class PgpPacket extends PgpObject {
	/**
	 * Reused by describe(), so each call clears it and rebuilds the text; the returned string is
	 * the only stable result.
	 */
	protected ByteStream output = new ByteStream();
	protected int position;
	
	private boolean valid;
	private int tag;
	private ByteStream data = new ByteStream();
	/**
	 * Transitions: setTag and markForWrite set 1, appendBytes sets 2, getBytes and processPending
	 * go back to 0 after doing their work, and reset and endPacket force 0.
	 */
	private int state /*0: idle, 1: body to write, 2: body to parse*/;
	private boolean subpacket, critical;
	
	/**
	 Default constructor.
	 */
	public PgpPacket() {
		valid = true;
		tag = 0;
		data.clear();
		state = 0;
		position = 0;
		subpacket = false;
		critical = false;
	}
	
	/**
	 Sets the tag number.
	 @param tag The tag number
	 */
	public void setTag( int tag ) {
		this.tag = tag;
		// Calling this after appendBytes replaces a pending parse (2) with a pending write (1), so
		// the loaded bytes are rebuilt by writeBody and never parsed.
		state = 1;
	}
	
	/**
	 Sets the subpacket header information and sets the
	 tag to the specified value.
	 @param tag The tag number
	 @param critical The critical bit
	 */
	public void setHeader( int tag, boolean critical ) {
		this.critical = critical;
		this.subpacket = true;
		// setTag runs last so the flags are in place before the packet is marked for writing.
		setTag( tag );
	}
	
	/**
	 Returns the byte array representation of the object.
	 @return The internal byte array
	 */
	public byte[] getBytes() {
		// The body is rebuilt only while a write is pending. Afterwards the cached buffer is
		// returned until the state is set back to 1. While a parse is pending (2), the raw loaded
		// bytes come back unchanged.
		if ( this.isWritePending() ) {
			data.clear();
			this.writeBody(data);
			this.endPacket();
		}
		
		return data.getBuffer();
	}
	
	/**
	 Returns the length of the byte array.
	 @return The size of the internal byte array
	 */
	public int getLength() {
		// Forces any pending write first, so the length matches what getBytes returns.
		this.getBytes();
		return data.length();
	}
	
	/**
	 Loads raw bytes into the data stream.  The bytes are *not*
	 parsed here; they are marked for parsing.
	 @param raw The raw bytes
	 @param length The length of the raw byte array
	 */
	public void appendBytes( byte[] raw, int length ) {
		data.setBytes( raw, length );
		markForParse();
	}
	
	/**
	 Returns true if the object is valid.
	 @return boolean The valid flag
	 */
	public boolean isValid() {
		return valid;
	}
	
	/**
	 Sets the valid state of the object.
	 @param valid The valid flag
	 */
	public void setValid( boolean valid ) {
		this.valid = valid;
	}
	
	/**
	 Returns the tag number.
	 @return The tag number
	 */
	public int getTag() {
		return tag;
	}
	
	/**
	 Indicates whether or not this object is a subpacket.
	 @return boolean The subpacket flag
	 */
	public boolean isSubpacket() {
		return subpacket;
	}
	
	/**
	 Returns the critical bit for a subpacket.
	 @return boolean The critical bit
	 */
	public boolean isCritical() {
		return critical;
	}
	
	/**
	 Indicates whether this object is data streamed.
	 @return boolean True if data streamed
	 */
	public boolean isStreamed() {
		return false;
	}
	
	/**
	 Resets the object for reuse.
	 */
	public void reset() {
		data.clear();
		// Drops any pending write or parse; tag, subpacket and critical flags are kept.
		endPacket();
		resetPosition();
	}
	
	protected void parseBody() throws PgpException {}
	
	protected void writeBody( ByteStream out ) throws PgpException {}
	
	/** Parses the loaded raw bytes, if any are waiting. */
	protected void processPending() {
		if ( isParsePending() ) {
			// The read helpers advance from position, so it must start at 0. endPacket is reached
			// only if parseBody returns, so after a throw the state stays 2 and the next call
			// parses again.
			resetPosition();
			parseBody();
			endPacket();
		}
	}
	
	protected void markForWrite() {
		data.clear();
		state = 1;
	}
	
	protected void markForParse() {
		state = 2;
	}
	
	protected void endPacket() {
		state = 0;
	}
	
	protected boolean isWritePending() {
		return ( state == 1 );
	}
	
	protected boolean isParsePending() {
		return ( state == 2 );
	}
	
	protected int getPosition() {
		return position;
	}
	
	protected void resetPosition() {
		position = 0;
	}
	
	protected boolean hasMore() {
		return ( position < data.length() );
	}
	
	/** Reads an unsigned value of 1 to 4 bytes. */
	protected int readScalar( int length ) throws PgpException {
		if ( length < 1 || length > 4 )
			throw new PgpException( 105, PgpUtil.errorMessage( 105 ) );
			
		ensureAvailable( length );
		// Masking with 0xFF makes bytes 0x80 to 0xFF read as 128 to 255, not as negative values.
		int len = ( length == 1 ) ? data.getBuffer()[position]&0xFF : PgpUtil.readInt( data.getBuffer(), position, length );
		position += length;
		return len;
	}
	
	/** Writes a value of 1 to 4 bytes. */
	protected static void writeScalar( ByteStream out, int value, int length )
	throws PgpException {
		if ( length < 1 || length > 4 )
			throw new PgpException( 106, PgpUtil.errorMessage( 106 ) );
			
		if ( length == 1 )
			out.appendByte( ( byte ) (value&0xFF) );
		else
			PgpUtil.writeInt( out, value, length );
	}
	
	protected long readTimestamp() throws PgpException {
		ensureAvailable( 4 );
		// Held in a long, unsigned, so times from 2038 on stay positive and the multiplication by
		// 1000 cannot overflow; 1,000,000,000 s becomes 1,000,000,000,000 ms.
		long time = PgpUtil.readInt( data.getBuffer(), position, 4 ) & 0xFFFFFFFFL;
		position += 4;
		// Stored in seconds, returned in milliseconds
		return time * 1000;
	}
	
	protected static void writeTimestamp( ByteStream out, long time )
	throws PgpException {
		// Adjust java times (ms) to PGP times (sec)
		writeScalar( out, ( int ) ( time/1000 ), 4 );
	}
	
	protected void copyTrimmedMpi( ByteStream out ) throws PgpException {
		copyMpi( out, true );
	}
	
	/** Copies a value stored as a 2-byte bit count followed by its bytes. */
	protected void copyMpi( ByteStream out, boolean trimLeadingZeros )
	throws PgpException {
		ensureAvailable( 2 );
		// Bit count rounded up to whole bytes: 9 bits gives 2 bytes, and 0 bits gives 0 bytes.
		int size = ( readScalar( 2 ) + 7 ) / 8;
		ensureAvailable( size );
		
		ByteStream temp = new ByteStream();
		temp.setBytes( data.bytesFrom( position ), size );
		
		// An all-zero value trims to nothing. position still advances by the full untrimmed size.
		while ( trimLeadingZeros && temp.length() > 0 && ( temp.getBuffer()[0] == 0 ) )
			temp.removeLeading( 1 );
			
		out.append( temp.getBuffer(), temp.length() );
		position += size;
	}
	
	/** Writes the number of significant bits in the value. */
	protected static void writeMpiBitCount( ByteStream out, byte[] mpi,
	int length ) throws PgpException {
		if ( mpi == null )
			throw new PgpException( 106, PgpUtil.errorMessage( 106 ) );
			
		// Subtracts one for each clear bit above the highest set bit. For example, bytes 00 05
		// lose 8 + 5 bits, which gives 16 - 13 = 3. All-zero input gives 0.
		int found = -1;
		int index = 0;
		int bitCount = length * 8;
		
		while ( found < 0 && index < length ) {
			found = 7;
			while ( found >= 0 && !PgpUtil.isBitSet( mpi[index], found ) ) {
				found--;
				bitCount--;
			}
			index++;
		}
		
		writeScalar( out, bitCount, 2 );
	}
	
	/** Writes the bit count followed by the bytes from the first non-zero byte. */
	protected static void writeMpi( ByteStream out, byte[] data, int length )
	throws PgpException {
		if ( data == null )
			throw new PgpException( 106, PgpUtil.errorMessage( 106 ) );
			
		// Get the bit count
		int index = 0;
		int found = -1;
		int bitCount = length * 8;
		
		while ( found < 0 && index < length ) {
			found = 7;
			while ( found >= 0 && !PgpUtil.isBitSet( data[index], found ) ) {
				found--;
				bitCount--;
			}
			index++;
		}
		
		writeScalar( out, bitCount, 2 );
		
		// Write the bits out
		out.append( ArrayUtil.subArray( data, ( index - 1 ), length - ( index - 1 ) ) );
	}
	
	/** Copies bytes; a negative length copies the rest. */
	protected void copyBytes( ByteStream out, int length ) throws PgpException {
		if ( length < 0 )
			length = data.length() - position;
			
		ensureAvailable( length );
		out.append( data.bytesFrom( position ), length );
		position += length;
	}
	
	/** Copies raw bytes; a negative length copies the rest. */
	protected void copyRawBytes( ByteStream out, int length ) throws PgpException {
		if ( length < 0 )
			length = data.length() - position;
			
		ensureAvailable( length );
		PgpUtil.copyRaw( out, data.getBuffer(), position, length );
		position += length;
	}
	
	protected static void writeString( ByteStream out, String text )
	throws PgpException {
		PgpUtil.writeString( out, text );
	}
	
	protected void copyEightBytes( ByteStream out ) throws PgpException {
		copyBytes( out, 8 );
	}
	
	protected static void writeEightBytes( ByteStream out, byte[] raw,
	int length ) throws PgpException {
		if ( raw == null || length != 8 )
			throw new PgpException( 106, PgpUtil.errorMessage( 106 ) );
			
		out.append( raw, length );
	}
	
	protected void parseFrom( PacketReader reader ) throws PgpException {
		ensureAvailable( 2 );
		// The reader returns how many bytes it consumed, and position moves past them.
		position += reader.parse( data.getBuffer(), position );
	}
	
	protected static void writeFrom( ByteStream out, PacketReader reader )
	throws PgpException {
		if ( reader == null )
			throw new PgpException( 106, PgpUtil.errorMessage( 106 ) );
			
		reader.write( out );
	}
	
	/** Throws if fewer than the given number of bytes remain. */
	protected void ensureAvailable( int count ) throws PgpException {
		if ( position + count > data.length() )
			throw new PgpException( 105, PgpUtil.errorMessage( 105 ) );
	}
	
	/** Writes one line per packet. */
	public static void writeList( ByteStream out, Vector list,
	boolean useToString ) {
		PgpPacket packet = null;
		int index = 0;
		while ( list != null && index < list.size() ) {
			packet = ( PgpPacket ) list.get( index );
			out.append( useToString ? packet.toString() : packet.describe() );
			out.append( "\r\n" );
			index++;
		}
	}
	
	public static boolean isPartialLengthByte( byte lengthOctet ) {
		int value = lengthOctet&0xFF;
		// 224 to 254 mark a partial length; 255 is excluded because it introduces a four-byte
		// length.
		return ( value >= 224 && value < 255 );
	}
	
	/** Decodes a length field; with skip set, returns the number of extra length bytes instead. */
	public static int decodeLength( byte[] data, boolean newFormat,
	boolean skip ) {
		int lengthOctet = data[0]&0xFF;
		
		if ( newFormat ) {
			// Partial length is 1 << (octet & 0x1F); for example, 0xE1 gives 2. With skip set it
			// returns 0, since no further length bytes follow.
			if ( isPartialLengthByte( data[0] ) )
				return ( skip ) ? 0 : ( 1<<( lengthOctet&0x1F ) );
				
			// Two-octet form: 0xC5 0x10 gives (5 << 8) + 16 + 192 = 1488.
			if ( lengthOctet >= 192 && lengthOctet <= 223 )
				return skip ? 1 : ( ( ( lengthOctet-192 )<<8 ) + ( data[1]&0xFF ) + 192 );
				
			if ( lengthOctet == 255 )
				return skip ? 4 : ( PgpUtil.readInt( data, 1, 4 ) );
				
			return skip ? 0 : ( lengthOctet );
		} else {
			// Low two bits pick the width of the length read from data[1]: 0 gives 1 byte, 1 gives
			// 2, 2 gives 4, and 3 falls through to -1.
			lengthOctet = data[0]&0x03;
			if ( lengthOctet < 3 ) {
				int bytes = lengthOctet + ( ( lengthOctet == 2 ) ? 2 : 1 );
				return skip ? bytes : ( PgpUtil.readInt( data, 1, bytes ) );
			}
		}
		
		return -1;
	}
	
	public static void writeLength( ByteStream out, int value,
	boolean allowPartials ) {
		if ( allowPartials && value >= 131072 ) {
			// 0xF1 is a partial length of 1 << 0x11 = 131072 bytes. Only that octet is written
			// here.
			out.appendByte( ( byte ) 0xF1 );
		} else if ( value > 8383 ) {
			out.appendByte( ( byte ) 0xFF );
			PgpUtil.writeInt( out, value, 4 );
		} else if ( value >= 192 ) {
			// For example, 1000 gives 808 after subtracting 192, written as 195 and 40; the
			// decoder reads it back as 768 + 40 + 192.
			int fixup = ( 192 ) + ( ( value - 192 ) >> 8 );
			out.appendByte( ( byte ) ( fixup ) );
			out.appendByte( ( byte ) ( ( value - 192 ) & 0xff ) );
		} else {
			out.appendByte( ( byte ) ( value & 0xff ) );
		}
	}
	
	protected static void writeSubpackets( String name, Vector packets,
	ByteStream output ) {
		if ( packets != null && packets.size() > 0 ) {
			output.append( "\r\n\t" );
			output.append( name );
			output.append( ": " );
			
			PgpPacket packet = null;
			for ( int index = 0; index < packets.size(); index++ ) {
				packet = ( PgpPacket ) packets.get( index );
				output.append( "\r\n\t\t" );
				output.append( packet.toString() );
			}
		}
	}
	
	public String describe() {
		// This local shadows the field. getBytes runs any pending write before the length is
		// taken.
		ByteStream data = new ByteStream();
		data.setBytes( getBytes(), getLength() );
		
		output.clear();
		output.setText( ( subpacket ) ? "subpacket type:\t" : "packet tag:\t" );
		output.appendInt( tag );
		output.append( ",\t" );
		
		if ( subpacket ) {
			output.append( "critical:\t" );
			output.append( ( critical ) ? "True" : "False" );
			output.append( ",\t" );
		}
		
		output.append( ( subpacket ) ? PgpUtil.subpacketTypeName( tag ) : PgpUtil.packetTagName( tag ) );
		
		output.append( ",\tlen: " );
		output.appendInt( data.length() );
		
		return output.asString();
	}
	
	@Override
	public String toString() {
		return describe();
	}
}
