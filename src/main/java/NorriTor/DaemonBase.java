/*
 * checkLicense must succeed before start. start then checks the resource folder and blocks the
 * calling thread with no time limit.
 */
package NorriTor;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * A daemon that runs until its process is stopped, once it is licensed.
 */
public class DaemonBase {

	protected boolean licensed;

	protected void checkLicense(String type, String product) throws Exception {
		// A null or empty license type throws and leaves licensed false; any other value sets it.
		if (type == null || type.length() == 0)
			throw new Exception(product + " is not licensed on this machine (node id " + LicenseKeys.LIC_GETNODEID()
					+ "). Install a license with --license.");
		licensed = true;
	}

	public void start(String resDir) throws Exception {
		if (!licensed)
			throw new Exception("The daemon is not licensed.");
		File dir = new File(resDir);
		if (!dir.isDirectory())
			throw new Exception("The resource directory " + resDir + " does not exist.");
		System.out.println("Running with resources in " + dir.getAbsolutePath() + " until the process is stopped.");
		try {
			// Nothing ever counts this latch down, so await ends only on interrupt. The interrupt
			// flag is then set again and start returns normally.
			new CountDownLatch(1).await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
