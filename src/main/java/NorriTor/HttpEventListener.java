/*
 * A callback for HTTP traffic; HttpTransport numbers the packets it reports with a running
 * sequence.
 */
package NorriTor;

/**
 * Told of each message an HttpTransport sends (direction 0) or receives (direction 1).
 */
public interface HttpEventListener {

	void logPacket(int direction, long sequence, int packetSize, byte[] packetBytes);
}
