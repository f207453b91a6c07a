/*
 * Stateless static helpers for reading and writing OpenPGP packets. Big-endian integers are read
 * from byte arrays and written into a ByteStream, and strings go out as UTF-8. Tag and subpacket
 * numbers map to display names through two tables indexed by number, and the private ranges get a
 * name of their own.
 */
package NorriTor;

import java.nio.charset.StandardCharsets;

/**
 * Helpers of the OpenPGP packets: error texts, big-endian numbers, and the names of packet tags
 * and subpacket types (RFC 4880 4.3 and 5.2.3.1).
 */
class PgpUtil {
	/**
	 * Indexed by packet tag, so entry n names tag n and the order matters; the table covers tags 0
	 * to 19.
	 */
	private static final String[] TAGS = { "Reserved", "Public-Key Encrypted Session Key", "Signature",
		"Symmetric-Key Encrypted Session Key", "One-Pass Signature", "Secret-Key", "Public-Key",
		"Secret-Subkey", "Compressed Data", "Symmetrically Encrypted Data", "Marker", "Literal Data",
		"Trust", "User ID", "Public-Subkey", "Unknown", "Unknown", "User Attribute",
		"Sym. Encrypted and Integrity Protected Data", "Modification Detection Code" };

	/**
	 * Indexed by subpacket type, so entry n names type n; the table covers types 0 to 32.
	 */
	private static final String[] SUBPACKETS = { "Reserved", "Reserved", "Signature Creation Time",
		"Signature Expiration Time", "Exportable Certification", "Trust Signature", "Regular Expression",
		"Revocable", "Reserved", "Key Expiration Time", "Placeholder for backward compatibility",
		"Preferred Symmetric Algorithms", "Revocation Key", "Reserved", "Reserved", "Reserved", "Issuer",
		"Reserved", "Reserved", "Reserved", "Notation Data", "Preferred Hash Algorithms",
		"Preferred Compression Algorithms", "Key Server Preferences", "Preferred Key Server",
		"Primary User ID", "Policy URI", "Key Flags", "Signer's User ID", "Reason for Revocation",
		"Features", "Signature Target", "Embedded Signature" };

	/**
	 * Only codes 105 and 106 have their own text; any other code, 0 included, gets a generic text
	 * that quotes the number.
	 */
	static String errorMessage( int code ) {
		switch ( code ) {
			case 105: return "Not enough data: the packet ended early.";
			case 106: return "Invalid argument.";
			default: return "PGP error " + code + ".";
		}
	}

	static boolean isBitSet( byte value, int bit ) {
		// bit counts from 0 at the least significant bit: isBitSet(0x40, 6) is true and
		// isBitSet(0x40, 5) is false.
		return ( value & ( 1 << bit ) ) != 0;
	}

	/** Reads a big-endian number of 1 to 4 bytes. */
	static int readInt( byte[] data, int offset, int length ) {
		// Masking with 0xFF stops sign extension: bytes {0x01, 0xFF} give (1 << 8) | 0xFF = 511. A
		// 4-byte value with a high first byte comes out negative, and lengths over 4 shift the
		// leading bytes out. There is no bounds check on offset or length.
		int value = 0;
		for ( int i = 0; i < length; i++ )
			value = ( value << 8 ) | ( data[offset + i] & 0xFF );
		return value;
	}

	/** Writes the low length bytes of the value, big-endian. */
	static void writeInt( ByteStream out, int value, int length ) {
		// Counts down so the most significant byte goes first: value 0x1234 with length 3 writes
		// 00 12 34.
		for ( int i = length - 1; i >= 0; i-- )
			out.appendByte( ( byte ) ( value >>> ( 8 * i ) ) );
	}

	static void writeString( ByteStream out, String text ) {
		out.append( text.getBytes( StandardCharsets.UTF_8 ) );
	}

	static void copyRaw( ByteStream out, byte[] data, int offset, int length ) {
		out.append( data, offset, length );
	}

	static String packetTagName( int tag ) {
		if ( tag >= 0 && tag < TAGS.length )
			return TAGS[tag];
		// Tags 20 to 59, tags above 63 and negative tags all fall to Unknown.
		return ( tag >= 60 && tag <= 63 ) ? "Private or Experimental" : "Unknown";
	}

	static String subpacketTypeName( int type ) {
		if ( type >= 0 && type < SUBPACKETS.length )
			return SUBPACKETS[type];
		// Types 100 to 110 are the private range; types 33 to 99 and anything else out of the
		// table are Unknown.
		return ( type >= 100 && type <= 110 ) ? "Private or Experimental" : "Unknown";
	}
}
