/*
 * Plain holder for the fields of a LOGIN7 login message; it has no logic and every field is
 * public.
 */
package NorriTor;

/**
 * The fields of a LOGIN7 message.
 */
public class Login7Record {

	public int length;
	public int tdsVersion;
	public int packetSize;
	public int clientProgVersion;
	public int clientPid;
	public int connectionId;
	public byte optionFlags1;
	public byte optionFlags2;
	public byte typeFlags;
	public byte optionFlags3;
	public int clientTimeZone;
	/**
	 * Preallocated to four bytes; clientId below is preallocated to six.
	 */
	public byte[] clientLcid = new byte[4];
	public String hostName;
	public String userName;
	public String password;
	public String appName;
	public String serverName;
	public String clientInterfaceName;
	public String language;
	public String database;
	public byte[] clientId = new byte[6];
	public byte[] sspi;
	public String attachDbFile;
	public String changePassword;
	public int sspiLongLength;
}
