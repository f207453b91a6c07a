/*
 * Extends ByteArrayOutputStream with fixed-width integer writers built from one another. writeLong
 * is two writeInt calls with the low half first, and only the BE variants reverse the order. Every
 * single write keeps just the low 8 bits of its argument.
 */
package NorriTor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * A growing buffer for TDS tokens: little-endian writers, and big-endian ones where the protocol says so.
 */
public class TdsWriter extends ByteArrayOutputStream {

	public static byte[] encode(String s, Charset charset) {
		return s.getBytes(charset);
	}

	public void writeByte(int v) {
		write(v);
	}

	public void writeShort(int v) {
		write(v);
		write(v >>> 8);
	}

	public void writeShortBE(int v) {
		write(v >>> 8);
		write(v);
	}

	public void writeInt(int v) {
		writeShort(v);
		writeShort(v >>> 16);
	}

	public void writeIntBE(int v) {
		writeShortBE(v >>> 16);
		writeShortBE(v);
	}

	public void writeLong(long v) {
		writeInt((int) v);
		writeInt((int) (v >>> 32));
	}
}
