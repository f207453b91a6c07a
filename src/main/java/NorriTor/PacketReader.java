/*
 * A packet body part that parses itself from bytes and writes itself to a ByteStream.
 */
package NorriTor;

/**
 * A part of a packet body that reads and writes itself.
 */
interface PacketReader {
	/** Parses from the offset and returns the number of bytes consumed. */
	int parse( byte[] data, int offset ) throws PgpException;

	void write( ByteStream out ) throws PgpException;
}
