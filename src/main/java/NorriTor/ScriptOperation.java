/*
 * ServiceContext scans getDescription for an rsb:namespace prefix declaration when it runs the
 * operation.
 */
package NorriTor;

/**
 * An operation that describes its inputs and outputs. A description that declares an output prefix
 * (DynamicsGpRequest.gpNamespaceDecl) has the invoker qualify the operation's unprefixed output names.
 */
public interface ScriptOperation extends ColumnConsumer {

	String getDescription();
}
