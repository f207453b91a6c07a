package NorriTor;

/**
 * Stand-in for the licence key authority. Checking a key needs the maker's issuing secret, which
 * cannot be had, so this stand-in accepts no key: every key gets 0 days and no licence type.
 * Nothing changes that answer.
 */
class LicenseAuthority {

	/** Days left on the licence that key grants for this version and node: always 0, refused. */
	static int daysLeft(String key, int version, String nodeId) {
		return 0;
	}

	/** The licence type that key grants: always "", none. */
	static String typeOf(String key) {
		return "";
	}
}
