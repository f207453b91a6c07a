/*
 * Plain public fields that callers fill in and read; the class has no logic.
 */
package NorriTor;

/**
 * The ALL_HEADERS of a request: its lengths and first header.
 */
public class AllHeaders {

	public long totalLength;
	public long headerLength;
	public int headerType;
	public long transactionDescriptor;
	public int outstandingRequestCount;
	public byte[] headerData;
}
