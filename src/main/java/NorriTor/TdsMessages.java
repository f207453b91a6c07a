/*
 * Builds the text of the errors the TDS codec raises. Each static method fills one fixed sentence
 * with the values it is given, and TdsValueWriter puts the text from unsupportedType into a
 * TdsException.
 */
package NorriTor;

/**
 * Messages of the TDS codec's errors.
 */
public class TdsMessages {

	public static String unsupported(String what) {
		return what + " is not supported.";
	}

	public static String unsupportedType(String type) {
		return "Data type " + type + " is not supported.";
	}

	public static String unknownType(byte type) {
		// The mask maps a negative byte into 0..255, so 0x80 prints as 80 rather than ffffff80.
		return "Unknown data type 0x" + Integer.toHexString(type & 0xff) + ".";
	}

	public static String unknownOption(byte option) {
		return "Unknown PRELOGIN option " + (option & 0xff) + ".";
	}

	public static String unknownRequestType(short type) {
		return "Unknown transaction manager request type " + type + ".";
	}

	public static String badLength(int length, String type) {
		return "Invalid length " + length + " for " + type + ".";
	}

	public static String invalidScale(String types) {
		return "Invalid scale for " + types + ".";
	}

	public static String unsupportedBelowVersion(String what, String version) {
		return "Cannot " + what + " with TDS version " + version + ".";
	}
}
