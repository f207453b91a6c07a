/*
 * Turns the raw little-endian bytes of TDS date, time and GUID values into java.time and UUID
 * objects. Each decoder reads fields by position and does not check the array length, so callers
 * must pass exactly the value bytes. TdsValueWriter uses the same two base dates when it encodes
 * these counts.
 */
package NorriTor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.UUID;

/**
 * Decodes the bytes of TDS date, time and GUID values.
 */
public class TdsValueDecoder {

	static final LocalDate DATETIME_BASE = LocalDate.of(1900, 1, 1);
	static final LocalDate DATE_BASE = LocalDate.of(1, 1, 1);

	private static ByteBuffer le(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** An unsigned little-endian integer of the bytes from offset to end. */
	private static long unsigned(byte[] b, int offset, int end) {
		long v = 0;
		for (int i = end - 1; i >= offset; i--)
			v = v << 8 | b[i] & 0xff;
		return v;
	}

	/** Days since 1900-01-01 and minutes since midnight, two bytes each. */
	public static LocalDateTime decodeSmallDateTime(byte[] b) {
		ByteBuffer in = le(b);
		return DATETIME_BASE.plusDays(in.getShort() & 0xffff).atStartOfDay().plusMinutes(in.getShort() & 0xffff);
	}

	/** Days since 1900-01-01 and three-hundredths of a second since midnight, four bytes each. */
	public static LocalDateTime decodeDateTime(byte[] b) {
		ByteBuffer in = le(b);
		int days = in.getInt();
		long ticks = in.getInt() & 0xffffffffL;
		// Converts three-hundredths to milliseconds with rounding: tick 1 gives (10+1)/3 = 3 ms,
		// tick 2 gives 7 ms, tick 300 gives exactly 1000 ms.
		return DATETIME_BASE.plusDays(days).atStartOfDay().plusNanos((ticks * 10 + 1) / 3 * 1000000);
	}

	/** Data1, Data2 and Data3 little-endian, then Data4 as it stands. */
	public static UUID decodeGuid(byte[] b) {
		ByteBuffer in = le(b);
		long high = (in.getInt() & 0xffffffffL) << 32 | (in.getShort() & 0xffffL) << 16 | in.getShort() & 0xffffL;
		// Switching to big-endian here keeps the eight Data4 bytes in their written order in the
		// low half.
		return new UUID(high, in.order(ByteOrder.BIG_ENDIAN).getLong());
	}

	/** Days since 0001-01-01 in three bytes. */
	public static LocalDate decodeDate(byte[] b) {
		return DATE_BASE.plusDays(unsigned(b, 0, 3));
	}

	/** Units of 10^-scale seconds since midnight. */
	public static LocalTime decodeTime(byte[] b, short scale) {
		return time(b, b.length, scale);
	}

	/** A time of the scale, then a date of three bytes. */
	public static LocalDateTime decodeDateTime2(byte[] b, short scale) {
		// The time occupies every byte except the last three.
		int n = b.length - 3;
		return DATE_BASE.plusDays(unsigned(b, n, b.length)).atTime(time(b, n, scale));
	}

	private static LocalTime time(byte[] b, int end, short scale) {
		// Scale 7 means 100 ns units, so each unit is multiplied by 10^(9-7) = 100.
		return LocalTime.ofNanoOfDay(unsigned(b, 0, end) * (long) Math.pow(10, 9 - scale));
	}
}
