/*
 * Calls each script formatter's format method directly with a value and an optional parameter
 * array. DatePartFunction.evaluate is called with a part name, a date and an optional datefirst
 * value, checking both the results and the exceptions for bad arguments.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The script attribute formatters and the DATEPART function. */
class FormattersTest {

	@Test
	void formattersFormatWithTheirParameters() throws Exception {
		// The sign and the trailing zero are dropped; a value that is not a number gives "0".
		assertEquals("12.5", new AbsFunction().format("-12.50", null));
		assertEquals("0", new AbsFunction().format("x", null));
		// A capital letter follows a space, a dot, a quote or a parenthesis, but not a hyphen, so
		// "a-b" becomes "A-b".
		assertEquals("Hello World.This Is \"Q\" (X) A-b",
				new CapitalizeAll().format("hello world.this is \"q\" (x) a-b", null));
		assertEquals("", new CapitalizeAll().format(null, null));
		// By default the value is rounded to two decimals; the parameter "0" gives none, "x" falls
		// back to two, and the minus sign goes before the "$".
		assertEquals("$1,234.57", new CurrencyFormatter().format("1234.567", null));
		assertEquals("$1,235", new CurrencyFormatter().format("1234.567", new String[] {"0"}));
		assertEquals("-$5.00", new CurrencyFormatter().format("-5", new String[] {"x"}));
		// The padding goes on the right, with a space by default; a value longer than the width is
		// returned unchanged.
		assertEquals("ab***", new PadLeftFormatter().format("ab", new String[] {"5", "*"}));
		assertEquals("ab  ", new PadLeftFormatter().format("ab", new String[] {"4"}));
		assertEquals("abcdef", new PadLeftFormatter().format("abcdef", new String[] {"3"}));
		ProviderException e = assertThrows(ProviderException.class, () -> new PadLeftFormatter().format("ab", new String[0]));
		assertEquals("padleft", e.getCode());
		assertEquals("You must set at least one parameter.", e.getMessage());
		assertTrue(new AbsFunction().describe().contains("[rss:attr | abs()]"));
	}

	private static String datepart(String... args) throws ProviderException {
		return new DatePartFunction().evaluate(args);
	}

	@Test
	void datePartAnswersEveryPart() throws Exception {
		// 2020-03-15 is a Sunday in a leap year: dy is 31+29+15 = 75, and dw is 1 by default but 7
		// when datefirst is 1.
		String d = "2020-03-15T13:45:30.123456";
		String[][] expected = {{"yyyy", "2020"}, {"q", "1"}, {"mm", "3"}, {"dy", "75"}, {"dd", "15"}, {"wk", "12"},
				{"dw", "1"}, {"hh", "13"}, {"mi", "45"}, {"ss", "30"}, {"ms", "123"}, {"mcs", "123456"},
				{"ns", "123456000"}, {"iso_week", "11"}, {"WEEKDAY", "1"}};
		for (String[] part : expected)
			assertEquals(part[1], datepart(part[0], d), part[0]);
		assertEquals("7", datepart("dw", d, "1"));
		assertEquals("11", datepart("week", d, "1"));
		// Plain weeks count from 1 January, so 2021-01-02 is week 1; in ISO weeks, that day
		// belongs to week 53 and 2019-12-30 to week 1.
		assertEquals("53", datepart("week", "2020-12-31"));
		assertEquals("1", datepart("week", "2021-01-02"));
		assertEquals("53", datepart("isowk", "2021-01-02"));
		assertEquals("1", datepart("isowk", "2019-12-30"));
	}

	@Test
	void datePartRefusesBadArguments() {
		// An unknown part fails with QueryException; a datefirst outside 1 to 7, a non-ISO date, a
		// missing date or the part "tz" each fail with ProviderException.
		assertThrows(QueryException.class, () -> datepart("bogus", "2020-03-15"));
		ProviderException e = assertThrows(ProviderException.class, () -> datepart("dd", "2020-03-15", "9"));
		assertEquals("The datefirst parameter must be an integer from 1 to 7.", e.getMessage());
		assertEquals("datepart", e.getCode());
		assertEquals("Invalid date-time string.",
				assertThrows(ProviderException.class, () -> datepart("dd", "15/03/2020")).getMessage());
		assertThrows(ProviderException.class, () -> datepart("dd"));
		assertThrows(ProviderException.class, () -> datepart("tz", "2020-03-15"));
	}
}
