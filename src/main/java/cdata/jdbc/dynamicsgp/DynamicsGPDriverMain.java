package cdata.jdbc.dynamicsgp;

import NorriTor.LicenseKeys;
import NorriTor.CommandLineOptions;
import NorriTor.CommandLine;

import java.io.InputStreamReader;

/**
 * License/daemon control main class for the Dynamics GP JDBC driver.
 **/
public class DynamicsGPDriverMain {

	/**
	 * Main launch method.  Handles: 1) license installation, 2) printing out the node id, or 3) printing out the driver version.  Otherwise, passes a daemon implementation 
	 * object to be executed.
	 * 
	 * @param args Passed in arguments from the command-line.
	 **/
	public static void main(String[] args) {
		// Options are checked in order and the first match wins: node id, then version, then
		// license installation, with the daemon run otherwise. Any exception prints its message
		// and exits with status -1.
		try {
			CommandLineOptions options = CommandLine.parse(args);
			
			if (options.hasOption(CommandLine.NODE_ID)) {
				System.out.println(LicenseKeys.LIC_GETNODEID());
				return;
			}
			
			if (options.hasOption(CommandLine.VERSION)) {
				System.out.println("\r\n" + "Acme JDBC Driver for Dynamics GP 2015" + " (Build: 15.0.5815.0)" + "\r\n" + "Copyright (c) 2015 Acme Corp. - All rights reserved.");
				return;
			}
			
			// daemon or license installation
			if (options.hasOption(CommandLine.INSTALL_LICENSE)) {
				dynamicsgp2015LicenseInstaller installer = new dynamicsgp2015LicenseInstaller();
				// The installer reads its prompted responses from standard input.
				installer.setResponseReader(new InputStreamReader(System.in));
				installer.install();
			}
			else {
				CommandLine.runDaemon(new dynamicsgp2015Daemon(), options, "Acme JDBC Driver For Dynamics GP 2015");
			}
		}
		catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
			System.exit(-1);
		}
	}

}
