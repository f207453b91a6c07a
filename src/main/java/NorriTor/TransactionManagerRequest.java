/*
 * A plain holder with public fields and no checks; references stay null until set.
 */
package NorriTor;

/**
 * A transaction manager request.
 */
public class TransactionManagerRequest {

	public AllHeaders headers;
	public short requestType;
	public byte[] payload;
	public byte isolationLevel;
	public String transactionName;
	public byte flags;
}
