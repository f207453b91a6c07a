/*
 * Wraps an input stream and doubles any dot that starts a line, the dot-stuffing used by SMTP
 * message bodies. Bytes come from source into a pending buffer; read copies them out, inserting an
 * extra dot when a dot opens the stream or follows an LF, and keeps unread bytes for the next
 * call.
 */
package NorriTor;

import java.io.IOException;
import java.io.InputStream;

class DotStuffingInputStream extends InputStream {
	private static final byte DOT = (byte)0x2e;
	private static final byte NEWLINE = (byte)0x0a;
	private byte[] pending = new byte[0];
	private int pendingOffset = 0;
	private int pendingCount = 0;
	/**
	 * True at stream start and after each LF, so a dot at the very first byte is stuffed too.
	 */
	private boolean atLineStart = true;
	
    InputStream source; 

    DotStuffingInputStream(InputStream source) {
    	this.source = source;
    }

    @Override
	public int read() throws IOException {
    	byte[] b = new byte[1];
    	// Single-byte reads go through the block read; the mask returns 0 to 255 so a 0xFF byte is
    	// not mistaken for end of stream.
    	return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
	public int read(byte[] b, int off, int count) throws IOException {
    	int bytesRead = 0;
    	
    	// Refills only when the caller wants more than is pending; the buffer grows to count and
    	// leftover bytes move to its front.
    	if (count > pendingCount) {
    		// read more data and append it to the pending array.
    	
    		byte[] oldPending = pending;
    	
    		pending = new byte[count];
			System.arraycopy(oldPending, pendingOffset, pending, 0, pendingCount);
			pendingOffset = 0;
			
			// read more bytes after the ones currently pending.
			bytesRead = source.read(pending, pendingCount, count - pendingCount);
			
			// At end of source with bytes still pending, they are drained first; -1 is returned
			// only once nothing is left.
			if (bytesRead == -1) {
				if (pendingCount == 0)
					return -1;
			} else {
				pendingCount += bytesRead;
			}
			
    	}
    	
    	int actualBytes = 0;
    	int end = pendingOffset + pendingCount;
    	
		while (actualBytes < count && pendingOffset < end) {
			if (pending[pendingOffset] == DOT && atLineStart) {
				// dot stuff this one; the original dot is copied on the next pass.
				b[off + actualBytes++] = DOT;
				atLineStart = false;
				continue;
			}
			// Only LF marks a new line; CR bytes are copied without setting atLineStart.
			atLineStart = pending[pendingOffset] == NEWLINE;
			b[off + actualBytes++] = pending[pendingOffset++];
    	}
    	
		// If the extra dot took the last output slot, the real dot stays pending with atLineStart
		// already false, so it is not stuffed twice.
		pendingCount = end - pendingOffset;
    	
    	return actualBytes;
    }

    @Override
	public void close() throws IOException {
    	source.close();
    }
}
