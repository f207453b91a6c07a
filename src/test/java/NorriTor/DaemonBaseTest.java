/*
 * Runs start on its own thread to show that a licensed daemon blocks until interrupted, then
 * checks that a missing directory and an unlicensed daemon both fail.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The daemon behind the licence check: the test starts from a licensed daemon. */
class DaemonBaseTest {

	static class Licensed extends DaemonBase {
		Licensed() {
			// Sets the inherited flag directly, so no real key is needed.
			licensed = true;
		}
	}

	@Test
	void licensedDaemonRunsUntilStopped(@TempDir Path dir) throws Exception {
		Thread t = new Thread(() -> {
			try {
				new Licensed().start(dir.toString());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		// Still alive after half a second means start is blocking, not returning.
		t.join(500);
		assertTrue(t.isAlive());
		// The interrupt is the stop signal, and the thread must end within five seconds.
		t.interrupt();
		t.join(5000);
		assertFalse(t.isAlive());
		Exception e = assertThrows(Exception.class, () -> new Licensed().start(dir.resolve("missing").toString()));
		assertTrue(e.getMessage().contains("does not exist"));
		assertThrows(Exception.class, () -> new DaemonBase().start(dir.toString()));
	}
}
