/*
 * Reads, stores and checks licence keys. A key comes from the caller or from the user's
 * Preferences node for the product's package. check asks LicenseAuthority for the key's days left
 * on this machine's node id, which is hashed from the first non-loopback hardware address. The
 * last key checked is kept in static state for GetMachineKey.
 */
package NorriTor;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.prefs.Preferences;

/**
 * Licence keys: the key stored for this user, its check against the key authority, and this
 * machine's node id.
 */
public class LicenseKeys {

	private static final String KEY_NAME = "license";

	private static String machineKey = "";

	/** Stores a key for this user under the product's package. */
	public static void installKey(Class<?> product, String key) throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(product);
		prefs.put(KEY_NAME, key);
		// flush writes the entry to the preferences store now rather than later.
		prefs.flush();
	}

	/**
	 * Checks the stored key; days[0] gets the days left on an accepted licence (0 otherwise).
	 * Returns the runtime key of an accepted licence, else null.
	 */
	public static String checkMachineKey(int version, Class<?> product, int[] days) throws Exception {
		return check(version, Preferences.userNodeForPackage(product).get(KEY_NAME, ""), days);
	}

	/** Checks the runtime key when one is given, else the stored key. */
	public static void checkRuntimeKey(int version, Class<?> product, String rtk, int[] days) throws Exception {
		if (rtk != null && rtk.length() > 0)
			check(version, rtk, days);
		else
			checkMachineKey(version, product, days);
	}

	private static String check(int version, String key, int[] days) throws Exception {
		// days must have at least one element; it is zeroed first, so a rejected or empty key
		// always reports 0.
		days[0] = 0;
		// This runs before the empty check, so even an empty key replaces the previous one.
		machineKey = key;
		if (key.length() == 0)
			return null;
		days[0] = LicenseAuthority.daysLeft(key, version, LIC_GETNODEID());
		return days[0] > 0 ? key : null;
	}

	/** The key read by the last check, "" if none. */
	public static String GetMachineKey() {
		return machineKey;
	}

	public static String LIC_GETNODEID() {
		return LIC_GETNODEID(machineIdentifier());
	}

	/** A stable id for a machine identifier: the first 8 bytes of its SHA-256, as XXXX-XXXX-XXXX-XXXX. */
	public static String LIC_GETNODEID(String id) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(id.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				// A dash goes before bytes 2, 4 and 6, which gives four groups of two bytes: 16
				// hex digits and 3 dashes.
				if (i > 0 && i % 2 == 0)
					sb.append('-');
				sb.append(String.format("%02X", hash[i]));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String machineIdentifier() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
				if (mac != null && mac.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac)
						sb.append(String.format("%02X", b));
					return sb.toString();
				}
			}
			// Without any hardware address the host name is used, and any failure falls back to
			// "localhost", so this never throws.
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}
}
