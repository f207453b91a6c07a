/*
 * Keeps its bytes in one array that every change replaces rather than grows in place, with each
 * append copying the whole array. The array from getBuffer is the live content at that moment, but
 * it does not see later changes.
 */
package NorriTor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte array.  The buffer it hands out is always exactly as long as its content.
 */
class ByteStream {
	private byte[] buffer = new byte[0];

	public void clear() {
		buffer = new byte[0];
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int length() {
		return buffer.length;
	}

	/** Replaces the content with the first length bytes of raw. */
	public void setBytes( byte[] raw, int length ) {
		// A length beyond raw pads with zeros: 3 bytes of raw and length 5 give those 3 bytes and
		// two zeros.
		buffer = Arrays.copyOf( raw, length );
	}

	public void setText( String text ) {
		clear();
		append( text );
	}

	public void append( byte[] raw, int offset, int length ) {
		// copyOf pads the new tail with zeros, which arraycopy then overwrites.
		byte[] grown = Arrays.copyOf( buffer, buffer.length + length );
		System.arraycopy( raw, offset, grown, buffer.length, length );
		buffer = grown;
	}

	public void append( byte[] raw, int length ) {
		append( raw, 0, length );
	}

	public void append( byte[] raw ) {
		append( raw, 0, raw.length );
	}

	/** Appends the UTF-8 bytes of the text. */
	public void append( String text ) {
		append( text.getBytes( StandardCharsets.UTF_8 ) );
	}

	public void appendByte( byte value ) {
		append( new byte[] { value } );
	}

	/** Appends the number as decimal text. */
	public void appendInt( int value ) {
		// 42 is appended as the two characters '4' and '2', not as a binary int.
		append( Integer.toString( value ) );
	}

	/** A copy of the bytes from the index to the end. */
	public byte[] bytesFrom( int index ) {
		// An index equal to the length gives an empty array; a larger index throws.
		return Arrays.copyOfRange( buffer, index, buffer.length );
	}

	/** A copy of the bytes from one index up to, not including, the other. */
	public byte[] getRange( int from, int to ) {
		return Arrays.copyOfRange( buffer, from, to );
	}

	public void removeLeading( int count ) {
		// Removing more bytes than are held throws rather than emptying the buffer.
		buffer = bytesFrom( count );
	}

	/** The content as UTF-8 text. */
	public String asString() {
		return new String( buffer, StandardCharsets.UTF_8 );
	}

	/** The index of the first occurrence of the bytes, or -1. */
	public int indexOf( byte[] target ) {
		// An empty target matches at 0. The loop stops at the last position where the target still
		// fits.
		for ( int i = 0; i + target.length <= buffer.length; i++ )
			if ( Arrays.equals( buffer, i, i + target.length, target, 0, target.length ) )
				return i;
		return -1;
	}
}
