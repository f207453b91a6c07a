package NorriTor;

/**
 * Base of the tree nodes; nodes can be cloned field by field.
 */
public class NodeBase implements Cloneable {
}
