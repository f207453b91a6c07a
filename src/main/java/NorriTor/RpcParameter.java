/*
 * Plain mutable holder; the type of value is left open as Object.
 */
package NorriTor;

/**
 * One parameter of an RPC request.
 */
public class RpcParameter {

	public String name;
	public byte statusFlags;
	public TypeInfo typeInfo;
	public Object value;
}
