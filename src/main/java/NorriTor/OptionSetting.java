/*
 * Holds a setting's parent, value and kind as given to the constructor; flags stay 0 until
 * setFlags is called.
 */
package NorriTor;

/**
 * A setting of a given kind on its parent, with its value and flags.
 */
public class OptionSetting {
	protected Object parent;
	protected Object value;
	protected int kind;
	protected int flags;

	public OptionSetting(Object parent, Object value, int kind) {
		this.parent = parent;
		this.value = value;
		this.kind = kind;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
}
