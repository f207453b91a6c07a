/*
 * A plain pair with public mutable fields; the value may be any object, including null.
 */
package NorriTor;

/**
 * The value bound to a parameter, under the marker that stands for it in the statement (such as "@id").
 */
public class ValueMapping {

	public String name;
	public Object value;

	public ValueMapping(String name, Object value) {
		this.name = name;
		this.value = value;
	}
}
