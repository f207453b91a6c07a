package NorriTor;

/**
 * Callback target for plain text and for events that carry a byte buffer with event metadata.
 */
public interface DataSink {
	void onText(String text);
	
	void onEvent(byte[] cbuf, String eventType, String eventProcedure, String STREAMID,
			boolean[] dynamicConfig);
}
