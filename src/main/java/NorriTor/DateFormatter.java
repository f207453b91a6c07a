/*
 * Holds one UTC LocalDateTime and converts it to and from .NET ticks by shifting by the tick count
 * at the Unix epoch. It also parses ISO-like text, and format rewrites .NET pattern letters into
 * DateTimeFormatter letters before formatting.
 */
package NorriTor;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A date and time in UTC, formatted with .NET-style patterns ('f' digits of the second's fraction,
 * a bare 'Z' as the letter Z) and counted in .NET ticks (100 ns since 0001-01-01).
 */
public class DateFormatter {

	private static final long TICKS_AT_EPOCH = 621355968000000000L;

	private final LocalDateTime value;

	public DateFormatter(long ticks) {
		// floorDiv and floorMod keep the nanosecond part non-negative before the epoch.
		// TICKS_AT_EPOCH + 15000000 gives second 1 with 500000000 ns, and TICKS_AT_EPOCH - 5000000
		// gives second -1 with 500000000 ns.
		long sinceEpoch = ticks - TICKS_AT_EPOCH;
		value = LocalDateTime.ofEpochSecond(Math.floorDiv(sinceEpoch, 10000000L),
				(int) Math.floorMod(sinceEpoch, 10000000L) * 100, ZoneOffset.UTC);
	}

	private DateFormatter(LocalDateTime value) {
		this.value = value;
	}

	public static DateFormatter now() {
		return new DateFormatter(LocalDateTime.now(ZoneOffset.UTC));
	}

	/** Reads yyyy-MM-dd, optionally followed by ' ' or 'T', HH:mm[:ss[.fraction]] and a 'Z'. */
	public static DateFormatter parse(String text) {
		String s = text.trim();
		if (s.endsWith("Z"))
			s = s.substring(0, s.length() - 1);
		// Exactly ten characters, after any Z is cut, are read as a date at midnight. Anything
		// else must parse as a LocalDateTime once a space separator is turned into 'T'.
		if (s.length() == 10)
			return new DateFormatter(LocalDate.parse(s).atStartOfDay());
		return new DateFormatter(LocalDateTime.parse(s.replace(' ', 'T')));
	}

	public long getTicks() {
		// Digits finer than 100 ns are dropped, so ticks round-trip exactly, but a value from
		// now() loses its last two nanosecond digits.
		return value.toEpochSecond(ZoneOffset.UTC) * 10000000L + value.getNano() / 100 + TICKS_AT_EPOCH;
	}

	public String format(String pattern) {
		StringBuilder javaPattern = new StringBuilder();
		boolean quoted = false;
		for (char c : pattern.toCharArray()) {
			// The quote itself is copied, so DateTimeFormatter also treats the quoted text as
			// literal, and f and Z inside quotes pass through unchanged. Example: HH:mm:ss.fffZ
			// becomes HH:mm:ss.SSS'Z'.
			if (c == '\'')
				quoted = !quoted;
			if (!quoted && c == 'f')
				javaPattern.append('S');
			else if (!quoted && c == 'Z')
				javaPattern.append("'Z'");
			else
				javaPattern.append(c);
		}
		return DateTimeFormatter.ofPattern(javaPattern.toString()).format(value);
	}

	public int getYear() { return value.getYear(); }
	public int getMonth() { return value.getMonthValue(); }
	public int getDay() { return value.getDayOfMonth(); }
	public int getDayOfYear() { return value.getDayOfYear(); }
	/** 0 is Sunday. */
	public int getDayOfWeek() { return value.getDayOfWeek().getValue() % 7; }
	public int getHour() { return value.getHour(); }
	public int getMinute() { return value.getMinute(); }
	public int getSecond() { return value.getSecond(); }
	public int getMillisecond() { return value.getNano() / 1000000; }
}
