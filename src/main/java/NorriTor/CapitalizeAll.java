/*
 * A string formatter that upper-cases the first letter after each word break and leaves every
 * other character as given; describe returns the help markup for the formatter.
 */
package NorriTor;

public class CapitalizeAll extends FormatterBase implements RssFunction {

	public String describe() {
		return "<rsb:info title='[rss:attr | capitalizeall()]' desc='Returns the original attribute value with the first character of all words capitalized.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><output desc='The attribute value with the first letter of all words capitalized.'/></rsb:info>";
	}

    @Override
	public String format(String val, String[] args) throws ProviderException {
  		// cap starts true, so the first letter of the string is raised even after leading
  		// punctuation: "'hi" becomes "'Hi".
  		boolean cap = true;
  		
  		if (CodecUtil.isNullOrEmpty(val))
  			return "";
  		
  		StringBuffer sb = new StringBuffer();
  		char[] charr = val.toCharArray();
  		
  		for (int i = 0; i < charr.length; i++) {
  			char c = charr[i];
  			
  			// Only a letter uses up the pending cap, so a digit after a space keeps it: "a 1b"
  			// becomes "A 1B".
  			if (cap && Character.isLetter(c)) {
  				sb.append(Character.toUpperCase(c));
  				cap=false;
  			}
  			else
  				sb.append(c);
  			
  			// cap the next character
  			if (c == ' ' || c == '.' || c == '\"' || c == '\r' || c == '\n')
  				cap = true;
  		}
  		
  		return sb.toString();
  	}
}
