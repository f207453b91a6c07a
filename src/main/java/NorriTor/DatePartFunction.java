/*
 * Implements a DATEPART-style formatter function. evaluate checks two or three string arguments,
 * parses the date with DateFormatter, validates the optional first day of the week, maps the part
 * name through PART_CODES to an internal code, and switches on that code to return the part as a
 * decimal string. Only the week and weekday parts use datefirst.
 */
package NorriTor;

import java.util.Calendar;
import java.util.Hashtable;

public class DatePartFunction extends FunctionBase implements FormatterFunction
{
	
	/**
	 * Internal part codes, used only as PART_CODES values and as switch labels in evaluate; their
	 * numbers mean nothing outside this class.
	 */
	private static final int YEAR = 0;
	private static final int QUARTER = 1;
	private static final int MONTH = 2;
	private static final int DAY_OF_YEAR = 3;
	private static final int DAY = 4;
	private static final int WEEK = 5;
	private static final int WEEKDAY = 6;
	private static final int HOUR = 7;
	private static final int MINUTE = 8;
	private static final int SECOND = 9;
	private static final int MILLISECOND = 10;
	private static final int MICROSECOND = 11;
	private static final int NANOSECOND = 12;
	private static final int TZ_OFFSET = 13;
	private static final int ISO_WEEK = 14;

	/**
	 * Keys are lowercase names and abbreviations, and evaluate lowercases its input before lookup,
	 * so "YYYY" matches "yyyy". Values are autoboxed Integers that evaluate casts back and
	 * unboxes.
	 */
	private static Hashtable PART_CODES = new Hashtable();

	static {
		PART_CODES.put("year", YEAR);
		PART_CODES.put("yy", YEAR);
		PART_CODES.put("yyyy", YEAR);

		PART_CODES.put("quarter", QUARTER);
		PART_CODES.put("qq", QUARTER);
		PART_CODES.put("q", QUARTER);

		PART_CODES.put("month", MONTH);
		PART_CODES.put("mm", MONTH);
		PART_CODES.put("m", MONTH);

		PART_CODES.put("dayofyear", DAY_OF_YEAR);
		PART_CODES.put("dy", DAY_OF_YEAR);
		PART_CODES.put("y", DAY_OF_YEAR);

		PART_CODES.put("day", DAY);
		PART_CODES.put("dd", DAY);
		PART_CODES.put("d", DAY);

		PART_CODES.put("week", WEEK);
		PART_CODES.put("wk", WEEK);
		PART_CODES.put("ww", WEEK);

		PART_CODES.put("weekday", WEEKDAY);
		PART_CODES.put("dw", WEEKDAY);

		PART_CODES.put("hour", HOUR);
		PART_CODES.put("hh", HOUR);

		PART_CODES.put("minute", MINUTE);
		PART_CODES.put("mi", MINUTE);
		PART_CODES.put("n", MINUTE);

		PART_CODES.put("second", SECOND);
		PART_CODES.put("ss", SECOND);
		PART_CODES.put("s", SECOND);

		PART_CODES.put("millisecond", MILLISECOND);
		PART_CODES.put("ms", MILLISECOND);

		PART_CODES.put("microsecond", MICROSECOND);
		PART_CODES.put("mcs", MICROSECOND);

		PART_CODES.put("nanosecond", NANOSECOND);
		PART_CODES.put("ns", NANOSECOND);

		PART_CODES.put("tzoffset", TZ_OFFSET);
		PART_CODES.put("tz", TZ_OFFSET);

		PART_CODES.put("iso_week", ISO_WEEK);
		PART_CODES.put("isowk", ISO_WEEK);
		PART_CODES.put("isoww", ISO_WEEK);

	}

	/**
	 * The part names advertised in this markup are the PART_CODES keys, so adding a part means
	 * changing both places.
	 */
	public String describe()
	{
		return
				"<rsb:info title='DATEPART(datepart, date [,integer_datefirst])' desc='Returns a character string that represents the specified date part of the specified date.'>" +
				"<ns prefix=SqlDate         name=http://www.formatters.example/formatters/string />" +
				"<input name='datepart' desc='The part of the date to return. The valid values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), millisecond (ms), microsecond (mcs), nanosecond (ns), TZoffset (tz), and ISO_WEEK (isowk,isoww).' req=true/>" +
				"<input name='date' desc='The datetime string.' req=true/>" +
				"<input name='datefirst' desc='The optional integer representing the first day of the week. The default is 7, Sunday.' />" +
				"<output desc='The string that represents the specified date part of the specified date. '/>" +
				"</rsb:info>";
	}

	@Override
	public String evaluate(String[] args) throws ProviderException
	{
		if (args.length < 2)
		{
			throw ErrorFactory.create(CodecUtil.sourceName(this),
					"You must set at least two parameters.");
		}

		if (args.length > 3)
		{
			throw ErrorFactory.create(CodecUtil.sourceName(this),
					"You can set at most three parameters.");
		}

		if (args[0] == null || args[0].length() <= 0)
		{
			throw ErrorFactory.create(CodecUtil.sourceName(this),
					"The date part cannot be null.");
		}

		DateFormatter d;
		boolean isValid = false;
		int datefirst = 7;
		int weekday = 1;
		int firstWeekday = 0;
		int datepartCode = -1;

		String date = args[1];
		String datefirstStr = "";
		String datepart = args[0].toLowerCase();
		if (args.length > 2)
		{
			datefirstStr = args[2];
		}

		try
		{
			d = DateFormatter.parse(date);
		} catch (Exception e)
		{
			throw ErrorFactory.create(CodecUtil.sourceName(this),
					"Invalid date-time string.");
		}

		try
		{
			// A null or empty third argument keeps the default 7. A non-number, or a value outside
			// 1 to 7 such as 0 or 8, falls through to the same error.
			if (datefirstStr != null && datefirstStr.length() > 0)
			{
				datefirst = Integer.parseInt(datefirstStr);
			}
			isValid = (datefirst >= 1 && datefirst <= 7);
		} catch (Exception e)
		{
			isValid = false;
		}
		if (!isValid)
		{
			throw ErrorFactory.create(CodecUtil.sourceName(this),
					"The datefirst parameter must be an integer from 1 to 7.");
		}

		// Puts datefirst on the same scale as getDayOfWeek()+1 used below: 7 gives 1, 1 gives 2, 6
		// gives 7.
		firstWeekday = datefirst % 7 + 1;

		if (PART_CODES.containsKey(datepart))
		{
			datepartCode = ((Integer)PART_CODES.get(datepart)).intValue();
		}

		switch (datepartCode)
		{
			case YEAR:
				return d.getYear() + "";
			case QUARTER:
				// getMonth() is 1-based here, as the ISO_WEEK case subtracts 1 for Calendar; month
				// 7 gives 6/3+1 = 3 and month 12 gives 4.
				return ((d.getMonth()-1)/3+1) + "";
			case MONTH:
				return d.getMonth() + "";
			case DAY_OF_YEAR:
				return d.getDayOfYear() + "";
			case DAY:
				return d.getDay() + "";
			case WEEK:
				// Week 1 holds 1 January; each later week starts on the datefirst day.
				weekday = (d.getDayOfWeek() + 8 - firstWeekday) % 7;
				// weekday is the 0-based position in a week starting at firstWeekday. Day 8 at
				// weekday 0 gives (8+5)/7+1 = 2. 1 January is always week 1, because 1+5-weekday
				// lies between 0 and 6.
				return ((d.getDayOfYear() + 5 - weekday) / 7 + 1) + "";
			case ISO_WEEK:
				// Monday as first day with at least four days in week 1 gives ISO weeks, so early
				// January can return 52 or 53 and late December can return 1; datefirst is
				// ignored. Calendar months are 0-based, hence the -1.
				Calendar cal = new java.util.GregorianCalendar();
				cal.clear();
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.setMinimalDaysInFirstWeek(4);
				cal.set(d.getYear(), d.getMonth() - 1, d.getDay());
				return cal.get(Calendar.WEEK_OF_YEAR) +
						"";
			case WEEKDAY:
				// Shifts the day onto a 1-to-7 scale that starts at firstWeekday. With datefirst 1
				// (firstWeekday 2), getDayOfWeek() 0 gives weekday 1, which is below 2, so the
				// result is 1-2+8 = 7; getDayOfWeek() 1 gives 1.
				weekday = d.getDayOfWeek() + 1;
				if (weekday >= firstWeekday)
				{
					return (weekday - firstWeekday + 1) + "";
				} else
				{
					return (weekday - firstWeekday + 8) + "";
				}
			case HOUR:
				return d.getHour() + "";
			case MINUTE:
				return d.getMinute() + "";
			case SECOND:
				return d.getSecond() + "";
			case MILLISECOND:
				return d.getMillisecond() + "";
			case MICROSECOND:
				return d.format("ffffff");
			case NANOSECOND:
				return d.format("fffffff00");
			case TZ_OFFSET:
				throw ErrorFactory.create(CodecUtil.sourceName(this),
						"TZoffset is not yet supported.");
			default:
				// An unknown part name leaves datepartCode at -1 and lands here, thrown as a
				// QueryException rather than through ErrorFactory.create.
				throw new QueryException(ErrorFactory.message(
						"Invalid date-part string."));
				
		}
	}
}
