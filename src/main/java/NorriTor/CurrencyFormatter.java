/*
 * Formats a numeric string as US-locale currency, with an optional first argument setting the
 * number of decimal places.
 */
package NorriTor;

import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyFormatter extends FormatterBase implements RssFunction {

	public String describe() {
		return "<rsb:info title='[rss:attr | currency([integer_count])]' desc='Returns the numeric value formatted as currency.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><input name='count' desc='The optional number specifying how many places to the right of the decimal are displayed. The default is 2.' default='2'/><output desc='The original value, formatted as currency.'/></rsb:info>";
	}

	@Override
	public String format(String strValue, String[] args) throws ProviderException {
		int places = 2;
		if (args!=null && args.length>0)
			places = CodecUtil.toInt(args[0], 2);
		double value = CodecUtil.toDouble(strValue, 0.0);
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
		// A negative count skips both setters and keeps the currency instance's default digits; a
		// count of 0 rounds to whole units, so "1234.56" becomes "$1,235".
		if (places>=0) {
			nf.setMaximumFractionDigits(places);
			nf.setMinimumFractionDigits(places);
		}
		return nf.format(value);
	}	

}
