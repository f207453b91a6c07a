/*
 * Plain mutable holder; the connection id, activity id and nonce arrays start zeroed at 16, 20 and
 * 32 bytes.
 */
package NorriTor;

/**
 * The options of a PRELOGIN message.
 */
public class PreLoginRecord {

	public int version;
	public short subBuild;
	public byte encryption;
	public String instanceName;
	public int threadId;
	public byte mars;
	public byte[] connectionId = new byte[16];
	public byte[] activityId = new byte[20];
	public byte fedAuthRequired;
	public byte[] nonce = new byte[32];
}
