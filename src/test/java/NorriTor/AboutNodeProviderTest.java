/*
 * Runs a local HTTP server that imitates the token-then-metadata exchange and points Ec2Metadata
 * at it through a system property, then checks each attribute of the about item. Stopping the
 * server partway shows that the instance attributes are looked up on each access and not kept.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class AboutNodeProviderTest {

	@Test
	void answersNodeEnvFoldersAndEc2Instance() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back to build the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/latest/api/token", x -> {
			byte[] body = "PUT".equals(x.getRequestMethod()) ? "tok".getBytes(StandardCharsets.UTF_8) : new byte[0];
			// Only a PUT gets the token; any other method gets 405 and no body (-1).
			x.sendResponseHeaders(body.length > 0 ? 200 : 405, body.length > 0 ? body.length : -1);
			x.getResponseBody().write(body);
			x.close();
		});
		server.createContext("/latest/meta-data/instance-id", x -> {
			byte[] body = "i-0abc123".getBytes(StandardCharsets.UTF_8);
			// The instance id is served only when the header carries the issued token; otherwise
			// the reply is 401.
			boolean ok = "tok".equals(x.getRequestHeaders().getFirst("X-aws-ec2-metadata-token"));
			x.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
			x.getResponseBody().write(ok ? body : new byte[0]);
			x.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/latest/";
		System.setProperty(Ec2Metadata.URL_PROPERTY, base);
		try {
			AppContext app = new AppContext();
			Item about = new AboutNodeProvider(app).forName("x", false);
			assertEquals(LicenseKeys.LIC_GETNODEID(), about.getAttribute("NodeId"));
			assertEquals("jdbc", about.getAttribute("env"));
			assertEquals(app.settings.appBin, about.getAttribute("appbin"));
			assertFalse(about.getAttribute("approot").isEmpty());
			assertEquals("", about.getAttribute("sno"));
			// A key outside the allowed set gives null, unlike sno, which is present but empty.
			assertNull(about.getAttribute("other"));
			assertEquals("i-0abc123", about.getAttribute("ec2instanceid"));
			assertEquals(LicenseKeys.LIC_GETNODEID("i-0abc123"), about.getAttribute("ec2nodeid"));
			assertEquals(7, ((ItemBase) about).getAllowedKeys(null, false).size());

			// With the server gone the lookup fails: the id becomes null and the node id empty.
			server.stop(0);
			assertNull(about.getAttribute("ec2instanceid"));
			assertEquals("", about.getAttribute("ec2nodeid"));
		} finally {
			// Stops the server again in case an assertion ended the test early, and clears the
			// property so other tests see the default URL.
			server.stop(0);
			System.clearProperty(Ec2Metadata.URL_PROPERTY);
		}
	}
}
