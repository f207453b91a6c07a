/*
 * Right-pads an attribute value with a fill character to a requested width, and describes this
 * formatter's parameters as an rsb:info block.
 */
package NorriTor;

public class PadLeftFormatter extends FormatterBase implements RssFunction{
  public String describe(){
	String n = CodecUtil.sourceName(this);
	StringBuffer sb = new StringBuffer();
	sb.append("<rsb:info title='[rss:attr | ").append(n).append("(integer_width[, character])]'");
	sb.append(" desc='Returns the attribute value left-justified in a string of length specified by the first parameter. ");
	sb.append("Padding is done using the fillchar specified by the second parameter.'>");
	sb.append("<ns prefix=String         name=http://www.vendor.example/formatters/string />"); 
	sb.append("<input name='width'     desc='The total width of the output string.' required='true'/>");
	sb.append("<input name='character' desc='The optional character used for padding. The default is a space.' default=' ' />");
	sb.append("<output desc='The string left justified with the required padding.  The original string is returned if the requested width is less than length of the attribute.'/>");
	sb.append("</rsb:info>");
    return sb.toString();
  }  
  
  @Override
  public String format(String arg, String[] params)throws ProviderException{
	if(params.length < 1)
	   throw new ProviderException(CodecUtil.sourceName(this), "You must set at least one parameter.");
     char padchar = ' ';
	 // Only the first character of the second parameter is used; an absent or empty one keeps a
	 // space.
	 if(params.length > 1 && !CodecUtil.isNullOrEmpty(params[1])){
	   padchar  = params[1].charAt(0);
     }
	 int width = CodecUtil.toInt(params[0], 0);
     // Values already at or beyond width are returned unchanged; e.g. arg ab, width 5, character *
     // gives ab***.
     if(arg.length() < width){
       int pad = width - arg.length();
	   String padstring = "";
	   for(int i=0; i<pad; i++)
	     padstring = padstring + padchar;
	   return arg+padstring;
     }else{
       return arg;    
     }
	}
}
