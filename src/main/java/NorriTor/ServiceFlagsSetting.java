package NorriTor;

public class ServiceFlagsSetting extends OptionSetting {
  public ServiceFlagsSetting(Object parent, Object o) 
	{
	  	super(parent, o, 1);
	    setFlags(448);
	}
}
