/*
 * Prints the node id, reads one line as the key, stores it and then verifies it, throwing at
 * either step. setResponseReader must be called first, because install reads from that reader.
 */
package cdata.jdbc.dynamicsgp;

import NorriTor.LicenseKeys;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * Installs a license key for the Dynamics GP JDBC driver: prompts for the key, stores it for this
 * user, then checks it.
 **/
public class dynamicsgp2015LicenseInstaller {

	private BufferedReader responses;

	public void setResponseReader(Reader reader) {
		responses = new BufferedReader(reader);
	}

	public void install() throws Exception {
		System.out.println("Acme JDBC Driver for Dynamics GP 2015");
		System.out.println("Node id: " + LicenseKeys.LIC_GETNODEID());
		System.out.print("License key: ");
		System.out.flush();
		// readLine returns null at end of input, and that is treated like a blank line.
		String key = responses.readLine();
		if (key == null || key.trim().length() == 0)
			throw new Exception("No license key was entered.");
		LicenseKeys.installKey(getClass(), key.trim());
		// A null result means the stored key did not verify for this machine; the key stays
		// stored.
		if (LicenseKeys.checkMachineKey(15, getClass(), new int[1]) == null)
			throw new Exception("The license key was saved but could not be verified for node id "
					+ LicenseKeys.LIC_GETNODEID() + ".");
		System.out.println("License installed.");
	}
}
