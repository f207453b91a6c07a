/*
 * Holds the message language in static state shared by the whole process.
 */
package NorriTor;

/**
 * The language of the driver's messages.
 */
public class Localization {

	private static String language = "";

	public static void setLanguage(String value) {
		language = value;
	}
}
