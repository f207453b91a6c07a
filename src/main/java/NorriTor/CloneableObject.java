package NorriTor;

/**
 * Base of the value objects that can be cloned field by field.
 */
public class CloneableObject implements Cloneable {
}
