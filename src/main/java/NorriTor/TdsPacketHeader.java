/*
 * Holds the header fields of one TDS packet as plain mutable fields, with no checks.
 */
package NorriTor;

/**
 * The 8-byte header of a TDS packet.
 */
public class TdsPacketHeader {

	public short type;
	public short status;
	public int length;
	public int spid;
	public short packetId;
	public byte window;
}
