/*
 * Plain mutable holder; the procedure is stored both as a procId and as a procName field.
 */
package NorriTor;

/**
 * An RPC request: the procedure by name or id, its option flags and parameters.
 */
public class RpcRequest {

	public AllHeaders headers;
	public short procId;
	public String procName;
	public short optionFlags;
	public RpcParameter[] parameters;
}
