/*
 * Starts the driver's main class in a separate JVM on the test's class path, with the preferences
 * root pointed at a per-test temporary directory, writes the given input to its standard input and
 * collects its merged output and exit status. Checks the version banner, that the node id has four
 * groups of four hex digits and repeats across runs, that an entered license key is saved to
 * preferences yet still refused, and that an empty key, no license or an unknown option each exit
 * with 255 and an error message.
 */
package cdata.jdbc.dynamicsgp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the command line as its users do: a java process, its output and its exit status. */
class DynamicsGPDriverMainTest {

	/**
	 * A fresh directory for each test keeps a key or node id stored by one test from being seen by
	 * another.
	 */
	@TempDir
	Path prefs;

	private String[] run(String input, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Djava.util.prefs.userRoot=" + prefs, "-cp", System.getProperty("java.class.path"),
				DynamicsGPDriverMain.class.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Closing standard input gives the process end of input, so a prompt for a key does not
		// wait for more.
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		// All output is read before waitFor, so the child cannot stall on a full pipe; the result
		// is the exit status followed by the output.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(p.waitFor()), out };
	}

	@Test
	void versionPrintsTheBanner() throws Exception {
		String[] r = run("", "--version");
		assertEquals("0", r[0]);
		assertTrue(r[1].contains("Acme JDBC Driver for Dynamics GP 2015 (Build: 15.0.5815.0)"), r[1]);
	}

	@Test
	void nodeIdIsStable() throws Exception {
		String[] first = run("", "--nodeid");
		assertEquals("0", first[0]);
		assertTrue(first[1].trim().matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"), first[1]);
		// Both runs share this test's preferences directory, so the same id is expected from the
		// second run.
		assertEquals(first[1], run("", "--nodeid")[1]);
	}

	@Test
	void licenseIsStoredThenRefused() throws Exception {
		String[] r = run("KEY-123\n", "--license");
		assertEquals("255", r[0]);
		assertTrue(r[1].contains("License key: "), r[1]);
		assertTrue(r[1].contains("Error: The license key was saved but could not be verified"), r[1]);
		// The stored key is looked for as text inside any prefs.xml written under the temporary
		// root.
		try (var files = Files.walk(prefs)) {
			assertTrue(files.filter(f -> f.toString().endsWith("prefs.xml")).anyMatch(f -> {
				try {
					return Files.readString(f).contains("KEY-123");
				} catch (Exception e) {
					return false;
				}
			}));
		}
		// a stored but unverified key licenses nothing
		String[] daemon = run("");
		assertEquals("255", daemon[0]);
		assertTrue(daemon[1].contains("is not licensed on this machine"), daemon[1]);
	}

	@Test
	void emptyLicenseKeyIsRefused() throws Exception {
		String[] r = run("\n", "--license");
		assertEquals("255", r[0]);
		assertTrue(r[1].contains("Error: No license key was entered."), r[1]);
	}

	@Test
	void daemonRefusesWithoutLicenseAndUnknownOptionIsAnError() throws Exception {
		String[] r = run("");
		assertEquals("255", r[0]);
		assertTrue(r[1].contains("Error: Acme JDBC Driver For Dynamics GP 2015 is not licensed"), r[1]);
		String[] bad = run("", "--bogus");
		assertEquals("255", bad[0]);
		assertTrue(bad[1].contains("Error: Unrecognized option: --bogus"), bad[1]);
	}
}
