/*
 * Maps a licence key to its type through LicenseAuthority and answers "" at once for a null or
 * empty key.
 */
package NorriTor;

/**
 * Licence types.
 */
public class LicenseTypes {

	/** The type of licence a key grants, as the key authority tells it; "" for a key it does not accept. */
	public static String LIC_TYPE_OF_LICENSE(String key) {
		return key == null || key.length() == 0 ? "" : LicenseAuthority.typeOf(key);
	}
}
