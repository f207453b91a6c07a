/*
 * Builds an HttpServletResponse as a dynamic proxy that records every call in map r and sends body
 * bytes to a buffer. The test then drives an HttpResponseWrapper over that proxy and checks which
 * servlet calls the wrapper made.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The response wrapper over a servlet response that records what it is told. */
class HttpResponseWrapperTest {

	@Test
	void drivesServletResponse(@TempDir Path dir) throws Exception {
		Map<String, Object> r = new HashMap<>();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ServletOutputStream out = new ServletOutputStream() {
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
			// Only write(int) is implemented; OutputStream's array writes call it for each byte,
			// so every byte written ends up in body.
			public void write(int b) { body.write(b); }
		};
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
					switch (m.getName()) {
					// Until set, the status reads as 200 and the buffer size as 1024.
					case "getStatus": return r.getOrDefault("status", 200);
					case "getBufferSize": return r.getOrDefault("buffer", 1024);
					case "getOutputStream": return out;
					case "setBufferSize": r.put("buffer", a[0]); return null;
					case "setStatus":
						r.put("status", a[0]);
						// The one-argument setStatus stores a null message, and the two-argument
						// form stores the message.
						r.put("message", a.length > 1 ? a[1] : null);
						return null;
					case "addCookie": r.put("cookie", ((Cookie) a[0]).getName() + "=" + ((Cookie) a[0]).getValue()); return null;
					// Every other method is recorded as "name firstArgument" mapped to the second
					// argument, as in "setHeader Location", so the calls it handles need two
					// arguments.
					default: r.put(m.getName() + " " + a[0], a[1]); return null;
					}
				});
		HttpResponseWrapper w = new HttpResponseWrapper(resp);
		// A redirect sets status 302, the Location header and Connection: close.
		w.redirect("http://x/n");
		assertEquals(302, r.get("status"));
		assertEquals("http://x/n", r.get("setHeader Location"));
		assertEquals("close", r.get("setHeader Connection"));
		w.setStatusCode(404);
		w.setStatusMessage("Not Here");
		assertEquals("Not Here", r.get("message"));
		assertEquals(404, w.getStatusCode());
		w.addHeader("X-A", "1");
		w.addCookie("sid", "42");
		assertEquals("1", r.get("addHeader X-A"));
		assertEquals("sid=42", r.get("cookie"));
		// Turning buffering on sets a 4096-byte buffer; turning it off sets 1024 again.
		w.setBuffered(true);
		assertEquals(4096, r.get("buffer"));
		assertTrue(w.isBuffered());
		w.setBuffered(false);
		assertEquals(1024, r.get("buffer"));
		assertNull(w.getLocation());
		byte[] data = new byte[10000];
		// The seed 1 makes the 10000 bytes repeatable, and the file is larger than either buffer
		// size.
		new java.util.Random(1).nextBytes(data);
		Path file = Files.write(dir.resolve("f.bin"), data);
		w.sendFile(file.toString());
		assertArrayEquals(data, body.toByteArray());
	}
}
