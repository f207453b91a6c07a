/*
 * Reads TDS field values from a byte array held in memory. Every reader goes through
 * readUnsignedByte or readBytes, which throw EOFException rather than return short data. mark and
 * reset from ByteArrayInputStream, together with seek, let a caller jump to an offset inside the
 * message and come back.
 */
package NorriTor;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A cursor over one TDS message: little-endian readers (big-endian where the protocol says so), and one mark
 * to read at an offset of the message and come back.
 */
public class TdsInputStream extends ByteArrayInputStream {

	public TdsInputStream(byte[] data) {
		super(data);
	}

	public static String decodeString(byte[] data, int offset, int length, Charset charset) {
		return new String(data, offset, length, charset);
	}

	public void mark() {
		mark(0);
	}

	/** Moves to an offset from the start of the message. */
	public void seek(int offset) {
		pos = offset;
	}

	public boolean hasRemaining() {
		return pos < count;
	}

	public byte[] readBytes(int length) throws EOFException {
		// The check compares against count - pos rather than pos + length, so a huge length cannot
		// overflow it; a negative length also fails.
		if (length < 0 || length > count - pos)
			throw new EOFException("Unexpected end of TDS data.");
		byte[] b = new byte[length];
		System.arraycopy(buf, pos, b, 0, length);
		pos += length;
		return b;
	}

	public void readFully(byte[] b, int length) throws EOFException {
		System.arraycopy(readBytes(length), 0, b, 0, length);
	}

	public int readUnsignedByte() throws EOFException {
		if (pos >= count)
			throw new EOFException("Unexpected end of TDS data.");
		return buf[pos++] & 0xff;
	}

	public int readByte() throws EOFException {
		return readUnsignedByte();
	}

	public int readUnsignedShort() throws EOFException {
		// Low byte first: the bytes 34 12 give 0x1234.
		return readUnsignedByte() | readUnsignedByte() << 8;
	}

	public int readShort() throws EOFException {
		return readUnsignedShort();
	}

	public int readShortBE() throws EOFException {
		// High byte first: the bytes 12 34 give 0x1234.
		return readUnsignedByte() << 8 | readUnsignedByte();
	}

	public int readInt() throws EOFException {
		// The high half shifted by 16 fills the sign bit, so the bytes 01 00 00 80 give the
		// negative int 0x80000001.
		return readUnsignedShort() | readUnsignedShort() << 16;
	}

	public int readIntBE() throws EOFException {
		return readShortBE() << 16 | readShortBE();
	}

	public long readLong() throws EOFException {
		// The low int is masked so its sign bit cannot spread into the high half; without the
		// mask, a low half of 0xFFFFFFFF would turn the whole value into -1 after the OR.
		return (readInt() & 0xffffffffL) | (long) readInt() << 32;
	}

	public float readFloat() throws EOFException {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws EOFException {
		return Double.longBitsToDouble(readLong());
	}

	/** Reads length bytes of UCS-2 text. */
	public String readUnicode(int length) throws EOFException {
		return decodeString(readBytes(length), 0, length, StandardCharsets.UTF_16LE);
	}

	/** Reads length bytes of single-byte text. */
	public String readString(int length) throws EOFException {
		// Decoded as US-ASCII through TdsCharsets.INSTANCE_NAME.
		return decodeString(readBytes(length), 0, length, TdsCharsets.INSTANCE_NAME);
	}

	/** Reads the rest of the message as UCS-2 text. */
	public String readRemaining() throws EOFException {
		// Consumes every byte that is left.
		return readUnicode(count - pos);
	}
}
