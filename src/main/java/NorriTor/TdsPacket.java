/*
 * Pairs a packet's header with its payload bytes. The payload stays null until a caller sets it.
 */
package NorriTor;

/**
 * One TDS packet: its header and its payload.
 */
public class TdsPacket {

	public TdsPacketHeader header;
	public byte[] payload;

	public TdsPacket(TdsPacketHeader header) {
		this.header = header;
	}
}
