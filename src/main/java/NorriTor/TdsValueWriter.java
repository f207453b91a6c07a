/*
 * Serializes Java values into TDS wire bytes on a TdsWriter. Each public writer picks a length
 * prefix and a null form, then calls shared helpers for little-endian integers, USHORTLEN or PLP
 * framing, text framing and character encoding. Non-Unicode text is encoded with the collation's
 * charset and Unicode text as UTF-16LE. Nullable types write a length byte of 0 for null, and date
 * and time values use the base dates from TdsValueDecoder. Types with no writer throw a
 * TdsException.
 */
package NorriTor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/**
 * Writes TDS values (one writer per data type, as TYPE_VARBYTE) and the B_VARCHAR, US_VARCHAR and B_VARBYTE
 * fields of tokens. Values are the Java types TdsValueReader gives back: numbers, Boolean, String, byte[], UUID,
 * LocalDate, LocalTime and LocalDateTime.
 */
public class TdsValueWriter {

	private static byte[] unicode(String s) {
		// Null becomes an empty array, so the B_VARCHAR and US_VARCHAR writers send a zero length
		// for it.
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_16LE);
	}

	private static void refuse(String type) throws TdsException {
		throw new TdsException(0, TdsMessages.unsupportedType(type));
	}

	/** The low n bytes of v, least significant first. */
	private static void writeLE(TdsWriter w, long v, int n) {
		for (int i = 0; i < n; i++)
			w.writeByte((int) (v >>> 8 * i));
	}

	/** A USHORTLEN value (0xFFFF for null), or from TDS 7.2 a PLP value when the size is 0xFFFF (MAX). */
	private static void writeVarBytes(TdsWriter w, long version, int size, byte[] b) {
		// From TDS 7.2 on, a MAX column (size 0xFFFF) uses PLP: an 8-byte total length (-1 for
		// null), then one chunk holding the whole value, then a zero chunk length that ends it. An
		// empty value writes only the total 0 and that terminator.
		if (version >= TdsCodec.VERSION_7_2 && size == 0xFFFF) {
			w.writeLong(b == null ? -1 : b.length);
			if (b == null)
				return;
			if (b.length > 0) {
				w.writeInt(b.length);
				w.writeBytes(b);
			}
			w.writeInt(0);
		} else if (b == null) {
			// 0xFFFF in the two-byte length is the null marker.
			w.writeShort(0xFFFF);
		} else {
			w.writeShort(b.length);
			w.writeBytes(b);
		}
	}

	/** A text value after its text pointer: a LONGLEN value, or a zero text pointer length for null. */
	private static void writeLongBytes(TdsWriter w, byte[] b) {
		if (b == null) {
			w.writeByte(0);
		} else {
			w.writeInt(b.length);
			w.writeBytes(b);
		}
	}

	private static byte[] encode(Object value, Collation collation) {
		// toString lets any value be sent as text. Null stays null, so the framing helper writes
		// its null form.
		return value == null ? null : TdsWriter.encode(value.toString(), collation.charset);
	}

	private static byte[] encode(Object value) {
		return value == null ? null : unicode(value.toString());
	}

	private static long money(Object value) {
		// Parses the value's decimal text, scales it by 10^4 and rounds half up: 1.23456 becomes
		// 12346.
		return new BigDecimal(value.toString()).movePointRight(4).setScale(0, RoundingMode.HALF_UP).longValue();
	}

	public static void writeUsVarChar(TdsWriter w, String s) {
		byte[] b = unicode(s);
		// The length counts UTF-16 code units, not bytes, hence the halving: "ab" is 4 bytes with
		// length 2.
		w.writeShort(b.length / 2);
		w.writeBytes(b);
	}

	public static void writeBVarChar(TdsWriter w, String s) {
		byte[] b = unicode(s);
		w.writeByte(b.length / 2);
		w.writeBytes(b);
	}

	public static void writeBVarBytes(TdsWriter w, byte[] b) {
		// Null and an empty array both produce a single zero byte.
		w.writeByte(b == null ? 0 : b.length);
		if (b != null)
			w.writeBytes(b);
	}

	public static void writeBigVarBinary(TdsWriter w, long version, int size, short precision, short scale,
			Object value) {
		writeVarBytes(w, version, size, (byte[]) value);
	}

	public static void writeBigVarChar(TdsWriter w, long version, Collation collation, int size, short precision,
			short scale, Object value) {
		writeVarBytes(w, version, size, encode(value, collation));
	}

	public static void writeBigBinary(TdsWriter w, int size, short precision, short scale, Object value) {
		// Passing version 0 keeps the fixed-length types out of the PLP branch, even when size is
		// 0xFFFF.
		writeVarBytes(w, 0, size, (byte[]) value);
	}

	public static void writeBigChar(TdsWriter w, Collation collation, int size, short precision, short scale,
			Object value) {
		writeVarBytes(w, 0, size, encode(value, collation));
	}

	public static void writeNVarChar(TdsWriter w, long version, int size, short precision, short scale, Object value) {
		writeVarBytes(w, version, size, encode(value));
	}

	public static void writeNChar(TdsWriter w, int size, short precision, short scale, Object value) {
		writeVarBytes(w, 0, size, encode(value));
	}

	public static void writeUdt(TdsWriter w, int size, short precision, short scale, Object value)
			throws TdsException {
		// Always throws and writes no bytes.
		refuse("UDTTYPE");
	}

	public static void writeXml(TdsWriter w, int size, short precision, short scale, Object value)
			throws TdsException {
		refuse("XMLTYPE");
	}

	/** NULLTYPE has no value bytes. */
	public static void writeNull(TdsWriter w, Object value) {
	}

	public static void writeImage(TdsWriter w, int size, short precision, short scale, Object value)
			throws TdsException {
		refuse("IMAGETYPE");
	}

	public static void writeText(TdsWriter w, Collation collation, int size, short precision, short scale,
			Object value) {
		writeLongBytes(w, encode(value, collation));
	}

	public static void writeNText(TdsWriter w, int size, short precision, short scale, Object value) {
		writeLongBytes(w, encode(value));
	}

	public static void writeGuid(TdsWriter w, Object value) {
		if (value == null) {
			w.writeByte(0);
			return;
		}
		UUID u = (UUID) value;
		long high = u.getMostSignificantBits();
		// Writes length byte 16, then Data1, Data2 and Data3 from the high 64 bits, each
		// little-endian, matching decodeGuid.
		w.writeByte(16);
		w.writeInt((int) (high >>> 32));
		w.writeShort((int) (high >>> 16));
		w.writeShort((int) high);
		// Reversing the bytes before the little-endian write sends the low 64 bits most
		// significant first, so Data4 keeps its order.
		writeLE(w, Long.reverseBytes(u.getLeastSignificantBits()), 8);
	}

	public static void writeVarBinary(TdsWriter w, int size, short precision, short scale, Object value)
			throws TdsException {
		refuse("VARBINARYTYPE");
	}

	public static void writeVarChar(TdsWriter w, int size, short precision, short scale, Object value)
			throws TdsException {
		refuse("VARCHARTYPE");
	}

	public static void writeBinary(TdsWriter w, int size, short precision, short scale, Object value)
			throws TdsException {
		refuse("BINARYTYPE");
	}

	public static void writeChar(TdsWriter w, int size, short precision, short scale, Object value)
			throws TdsException {
		refuse("CHARTYPE");
	}

	public static void writeDecimal(TdsWriter w, int size, short precision, short scale, Object value)
			throws TdsException {
		refuse("DECIMALTYPE");
	}

	public static void writeDateTimeOffset(TdsWriter w, int size, short precision, short scale, Object value)
			throws TdsException {
		refuse("DATETIMEOFFSETNTYPE");
	}

	/** SSVARIANT values cannot be read back by TdsValueReader, so none is written. */
	public static void writeVariant(TdsWriter w, int size, short precision, short scale, Object value)
			throws TdsException {
		refuse("SSVARIANTTYPE");
	}

	public static void writeInt1(TdsWriter w, Object value) {
		// Only the low byte of the long is written: 300 writes 0x2C.
		writeLE(w, ((Number) value).longValue(), 1);
	}

	public static void writeInt2(TdsWriter w, Object value) {
		writeLE(w, ((Number) value).longValue(), 2);
	}

	public static void writeInt4(TdsWriter w, Object value) {
		writeLE(w, ((Number) value).longValue(), 4);
	}

	public static void writeInt8(TdsWriter w, Object value) {
		writeLE(w, ((Number) value).longValue(), 8);
	}

	public static void writeBit(TdsWriter w, Object value) {
		// Anything other than Boolean.TRUE, including null, is written as 0.
		w.writeByte(Boolean.TRUE.equals(value) ? 1 : 0);
	}

	public static void writeReal(TdsWriter w, Object value) {
		w.writeInt(Float.floatToIntBits(((Number) value).floatValue()));
	}

	public static void writeFloat(TdsWriter w, Object value) {
		w.writeLong(Double.doubleToLongBits(((Number) value).doubleValue()));
	}

	/** Ten-thousandths, the high four bytes first. */
	public static void writeMoney(TdsWriter w, Object value) {
		long m = money(value);
		// The high half comes first and each half is little-endian: 1 unit of currency is m =
		// 10000, written as 00 00 00 00 10 27 00 00.
		w.writeInt((int) (m >>> 32));
		w.writeInt((int) m);
	}

	public static void writeSmallMoney(TdsWriter w, Object value) {
		w.writeInt((int) money(value));
	}

	/** Days since 1900-01-01 and three-hundredths of a second since midnight. */
	public static void writeDateTime(TdsWriter w, Object value) {
		LocalDateTime t = (LocalDateTime) value;
		w.writeInt((int) ChronoUnit.DAYS.between(TdsValueDecoder.DATETIME_BASE, t.toLocalDate()));
		// Rounds the nanoseconds to the nearest 1/300 s: 10 ms is 10,000,000 ns, giving
		// (30,000,000 + 5,000,000) / 10,000,000 = 3 ticks.
		w.writeInt((int) ((t.toLocalTime().toNanoOfDay() * 3 + 5000000) / 10000000));
	}

	/** Days since 1900-01-01 and minutes since midnight. */
	public static void writeSmallDateTime(TdsWriter w, Object value) {
		LocalDateTime t = (LocalDateTime) value;
		w.writeShort((int) ChronoUnit.DAYS.between(TdsValueDecoder.DATETIME_BASE, t.toLocalDate()));
		// Seconds and fractions of a second are dropped, not rounded.
		w.writeShort(t.getHour() * 60 + t.getMinute());
	}

	/** Length 3, then days since 0001-01-01. */
	public static void writeDate(TdsWriter w, Object value) {
		if (value == null) {
			w.writeByte(0);
			return;
		}
		w.writeByte(3);
		// Writes the three low bytes of the day count: 0001-01-02 gives 01 00 00.
		writeLE(w, ChronoUnit.DAYS.between(TdsValueDecoder.DATE_BASE, (LocalDate) value), 3);
	}

	private static void writeTimeBytes(TdsWriter w, int size, short scale, LocalTime t) {
		// Truncates to the scale's unit: at scale 3, 12.3456 s after midnight becomes 12345.
		writeLE(w, t.toNanoOfDay() / (long) Math.pow(10, 9 - scale), size);
	}

	/** Length, then units of 10^-scale seconds since midnight. */
	public static void writeTime(TdsWriter w, int size, short scale, Object value) {
		// size is both the length byte and the number of value bytes that follow.
		w.writeByte(value == null ? 0 : size);
		if (value != null)
			writeTimeBytes(w, size, scale, (LocalTime) value);
	}

	/** Length, then the time of the scale and the date. */
	public static void writeDateTime2(TdsWriter w, int size, short scale, Object value) {
		w.writeByte(value == null ? 0 : size);
		if (value == null)
			return;
		LocalDateTime t = (LocalDateTime) value;
		// The time takes size - 3 bytes and the date the last three, the layout decodeDateTime2
		// reads.
		writeTimeBytes(w, size - 3, scale, t.toLocalTime());
		writeLE(w, ChronoUnit.DAYS.between(TdsValueDecoder.DATE_BASE, t.toLocalDate()), 3);
	}

	public static void writeIntN(TdsWriter w, int size, short precision, short scale, Object value) {
		// With size 2, the value 5 writes 02 05 00.
		w.writeByte(value == null ? 0 : size);
		if (value != null)
			writeLE(w, ((Number) value).longValue(), size);
	}

	public static void writeBitN(TdsWriter w, int size, Object value) {
		// Null is a zero length; otherwise length 1 is followed by the bit, so false writes 01 00.
		w.writeByte(value == null ? 0 : 1);
		if (value != null)
			writeBit(w, value);
	}

	/** Length, sign (1 for positive), then the unscaled magnitude in length - 1 bytes. */
	public static void writeDecimalN(TdsWriter w, int size, short precision, short scale, Object value) {
		w.writeByte(value == null ? 0 : size);
		if (value == null)
			return;
		// Rounds half up to the column scale first: at scale 2, -1.005 becomes unscaled 101 with
		// sign byte 0.
		BigDecimal d = new BigDecimal(value.toString()).setScale(scale, RoundingMode.HALF_UP);
		BigInteger magnitude = d.unscaledValue().abs();
		w.writeByte(d.signum() < 0 ? 0 : 1);
		for (int i = 0; i < size - 1; i++)
			w.writeByte(magnitude.shiftRight(8 * i).intValue());
	}

	public static void writeFloatN(TdsWriter w, int size, short precision, short scale, Object value) {
		w.writeByte(value == null ? 0 : size);
		// Size 4 selects the four-byte REAL; any other non-null size writes the eight-byte FLOAT.
		if (value != null && size == 4)
			writeReal(w, value);
		else if (value != null)
			writeFloat(w, value);
	}

	public static void writeMoneyN(TdsWriter w, int size, short precision, short scale, Object value) {
		w.writeByte(value == null ? 0 : size);
		// Size 4 selects SMALLMONEY; any other size writes the eight-byte MONEY.
		if (value != null && size == 4)
			writeSmallMoney(w, value);
		else if (value != null)
			writeMoney(w, value);
	}

	public static void writeDateTimeN(TdsWriter w, int size, short precision, short scale, Object value) {
		w.writeByte(value == null ? 0 : size);
		// Size 4 selects SMALLDATETIME; any other size writes the eight-byte DATETIME.
		if (value != null && size == 4)
			writeSmallDateTime(w, value);
		else if (value != null)
			writeDateTime(w, value);
	}
}
