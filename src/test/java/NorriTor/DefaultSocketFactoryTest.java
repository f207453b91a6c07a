/*
 * Tests DefaultSocketFactory against real loopback sockets and the file system. The first test
 * sends one datagram between two sockets made by the factory, then reads socket options back
 * through the factory. The second test covers the string helpers, temporary file creation and its
 * error code, and random access files opened at a set length. Each test uses only its own sockets
 * or its own temporary directory.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The java.net/java.io provider: datagrams and socket options on 127.0.0.1, files, string helpers. */
class DefaultSocketFactoryTest {
	private final DefaultSocketFactory f = new DefaultSocketFactory();

	@Test
	void socketsAndDatagramsOnLoopback() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system pick free ports, so tx is pointed at rx by reading rx's actual
		// port back.
		try (DatagramSocket rx = f.createDatagramSocket(lo, 0, false);
				DatagramSocket tx = f.createDatagramSocket(lo, 0, false);
				MulticastSocket m = new MulticastSocket(new InetSocketAddress(lo, 0));
				Socket s = new Socket()) {
			// Without a timeout, a lost datagram would block receive for ever; with it, the test
			// fails after 5 s.
			rx.setSoTimeout(5000);
			f.connectSocket(tx, lo, rx.getLocalPort());
			DatagramPacket p = new DatagramPacket(new byte[0], 0);
			// Offset 1 and length 4 over "xping" select "ping", so the assert below proves the
			// factory honours the offset.
			f.setPacketData(p, "xping".getBytes(StandardCharsets.US_ASCII), 1, 4);
			tx.send(p);
			DatagramPacket in = new DatagramPacket(new byte[16], 16);
			rx.receive(in);
			assertEquals("ping", new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII));
			f.setTimeToLive(m, 5);
			assertEquals(5, f.getTimeToLive(m));
			int size = f.getSocketReceiveBufferSize(s);
			// The asserts expect setting 100 not to change the size the getter reports, which must
			// equal the value read before the set.
			f.setSocketReceiveBufferSize(s, 100);
			assertEquals(size, f.getSocketReceiveBufferSize(s));
			size = f.getDatagramSendBufferSize(tx);
			f.setDatagramSendBufferSize(tx, 2048);
			assertEquals(size, f.getDatagramSendBufferSize(tx));
		}
	}

	@Test
	void filesAndStrings(@TempDir Path dir) throws Exception {
		assertEquals("a-b-c", f.replaceAll("a.b.c", ".", "-"));
		assertEquals("a+b%26c", f.urlEncode("a b&c"));
		// A directory that does not exist still yields a file: it is placed in java.io.tmpdir,
		// with the prefix ipw and the suffix .tmp.
		File t = f.createTempFile("/no/such/dir");
		t.deleteOnExit();
		assertTrue(t.getName().startsWith("ipw") && t.getName().endsWith(".tmp"));
		assertEquals(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile(), t.getParentFile().getCanonicalFile());
		File notDir = dir.resolve("plain").toFile();
		assertTrue(notDir.createNewFile());
		// A path that names an ordinary file is refused with ComponentException code 285.
		ComponentException e = assertThrows(ComponentException.class, () -> f.createTempFile(notDir.getPath()));
		assertEquals(285, e.getCode());
		assertTrue(e.getMessage().startsWith("Error creating temporary file: "));
		// Opening with length 1000 leaves a file 1000 bytes long, with the pointer already at its
		// end.
		try (RandomAccessFile r = f.createRandomAccessFile(dir.resolve("r.bin").toString(), 1000)) {
			assertEquals(1000, r.length());
			assertEquals(1000, r.getFilePointer());
		}
	}
}
