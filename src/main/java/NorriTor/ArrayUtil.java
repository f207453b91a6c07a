/*
 * Static byte-array and charset helpers over the JDK; none of them keeps state.
 */
package NorriTor;

import java.nio.charset.StandardCharsets;

/**
 * Byte array helpers.
 */
public class ArrayUtil {

	/** The UTF-8 bytes of a string. */
	public static byte[] toBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** UTF-8 bytes as a string. */
	public static String toText(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/** Base64 of the bytes, in lines of 76 characters when lineBreaks is set. */
	public static byte[] base64Encode(byte[] data, boolean lineBreaks) {
		return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
	}

	/** A copy of count bytes from start. */
	public static byte[] subArray(byte[] data, int start, int count) {
		// copyOfRange pads with zeros when start + count passes the end: from a 4-byte array,
		// start 2 and count 5 give 5 bytes, the last 3 of them zero.
		return java.util.Arrays.copyOfRange(data, start, start + count);
	}

	/** The four bytes of an int, big-endian. */
	public static byte[] toBytes(int value) {
		// For example, 1 gives 00 00 00 01.
		return java.nio.ByteBuffer.allocate(4).putInt(value).array();
	}

	/** Lowercase hex of the bytes. */
	public static String toHexString(byte[] data) {
		return java.util.HexFormat.of().formatHex(data);
	}

	/** Only the letters, digits and dots of a name, upper-cased: "aes-cbc-256" gives "AESCBC256". */
	public static String normalize(String name) {
		// A dotted OID comes through unchanged, since it holds only digits and dots.
		return name.replaceAll("[^A-Za-z0-9.]", "").toUpperCase();
	}

	public static byte[] encodeAscii(String text) {
		// The JDK encoder replaces characters outside ASCII with '?'.
		return text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	public static byte[] getBytes(String text, String charset) {
		// Charset.forName throws on an unknown charset name.
		return text.getBytes(java.nio.charset.Charset.forName(charset));
	}

	public static boolean bytesEqual(byte[] a, byte[] b) {
		// Two arrays are equal when both are null or they hold the same bytes in the same order.
		return java.util.Arrays.equals(a, b);
	}

	/** ISO-8859-1 bytes as a string. */
	public static String decodeLatin1(byte[] data) {
		// Each byte becomes the character with the same value, so any input decodes without error
		// and keeps its length.
		return decodeRange(data, 0, data.length);
	}

	/** ISO-8859-1 bytes of a range as a string. */
	public static String decodeRange(byte[] data, int offset, int length) {
		return new String(data, offset, length, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
