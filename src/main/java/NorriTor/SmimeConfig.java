/*
 * Process-wide S/MIME settings, held in mutable static fields.
 */
package NorriTor;

/**
 * S/MIME settings.
 */
class SmimeConfig {
	/** Ends a MIME header block: CRLF CRLF. */
	static byte[] headerSeparator = { '\r', '\n', '\r', '\n' };
	static boolean md5Disabled = false;
}
