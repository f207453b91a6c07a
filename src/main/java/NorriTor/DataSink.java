/*
 * Callback interface that receives plain text and raw event buffers tagged with event type,
 * procedure and stream ID.
 */
package NorriTor;

public interface DataSink {
	void onText(String text);
	
	void onEvent(byte[] buffer, String eventType, String eventProcedure, String streamId,
			boolean[] dynamicConfig);
}
