package NorriTor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from a resizable input stream. Data will
 * be automatically compacted by removing read bytes.
 */
class ResizableByteStream extends InputStream {

    // Start position for write and read
    int position = 0;
    // Byte buffer used for read/write data
    byte[] buffer = null;

    /**
     * Creates the stream over the
     * specified array.
     */
    public ResizableByteStream(byte[] bytes) {
        // The given array becomes the buffer directly.
        buffer = bytes;
    }

    /**
     * Appends the byte array in
     * the resizable byte stream.
     */
    public void append(byte[] bytes, int offset, int length) {
        // The buffer grows by exactly length. Bytes are written after the last byte held, so
        // unread bytes are kept and the appended ones are read after them.
        byte[] oldBuffer = buffer;
        buffer = new byte[length + oldBuffer.length];
        System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
        System.arraycopy(bytes, offset, buffer, oldBuffer.length, length);
    }

    /**
     * Reads a single byte from the
     * resizable byte stream.
     */
    @Override
    public int read() {
        int r = -1;
        // Once more than 65536 bytes have been read, the unread tail moves to a new array and
        // position resets. For example, length 70000 at position 65537 leaves a 4463-byte buffer.
        if (position > 65536) {
            byte[] newbuf = new byte[buffer.length - position];
            System.arraycopy(buffer, position, newbuf, 0, buffer.length - position);
            buffer = newbuf;
            position = 0;
        }
        if (position < buffer.length) {
            r = buffer[position++] & 0xff;
        }
        return r;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Returns the count of bytes read, -1 when none remain. A null array consumes bytes without
     * storing them.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int ret = -1;
        int i = 0;
        while (i < len) {
            ret = read();
            if (ret == -1)
                break;
            if (b != null)
                b[off + i] = (byte)ret;
            ++i;
        }
        return i == 0 && len > 0 ? -1 : i;
    }        
}
