/*
 * Option setting built with 1 as its third argument and its flags preset to 448.
 */
package NorriTor;

public class ServiceFlagsSetting extends OptionSetting {
  public ServiceFlagsSetting(Object parent, Object value) 
	{
	  	super(parent, value, 1);
	    setFlags(448);
	}
}
