package NorriTor;

/**
 This class calculates the absolute value of a number
 */
public class AbsFunction extends FormatterBase implements RssFunction {
	public String describe() {
		return "<rsb:info title='[rss:attr | " + CodecUtil.sourceName( this )
			   + "()]' desc='Returns the absolute value of the numeric attribute value.'>"
			   + "<ns prefix=Math             name=http://www.formatters.example/formatters/math />"
			   + "<output desc='The absolute value of the specified attribute value.'/>"
			   + "</rsb:info>";
	}
	
	/**
	 Calculates the absolute value of an attribute value
	 @param value Current Attribute Value
	 @param params Not used by this function
	 @return Absolute value of value
	 */
	@Override
	public String format( String value,
							String[] params ) throws ProviderException {
		// params is ignored. value is read as a double with 0.0 passed as the default, and the
		// result is formatted by CodecUtil.
		return CodecUtil.formatNumber( Math.abs( CodecUtil.toDouble( value, 0.0 ) ) );
	}
}
