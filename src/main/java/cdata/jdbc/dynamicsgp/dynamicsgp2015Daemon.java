/*
 * Starts the daemon after a license decision: if the runtime key check reports remaining days, it
 * is marked licensed; otherwise checkLicense decides using the machine key's license type before
 * DaemonBase.start runs.
 */
package cdata.jdbc.dynamicsgp;

import NorriTor.LicenseKeys;
import NorriTor.DaemonBase;
import NorriTor.LicenseTypes;

/**
 * Daemon implementation for the Dynamics GP JDBC driver.
 **/
public class dynamicsgp2015Daemon extends DaemonBase {

	@Override
	public void start(String resDir) throws Exception {
		int[] days = new int[1];
		LicenseKeys.checkRuntimeKey(15, this.getClass(), (String) null, days);
		String typeStr = LicenseTypes.LIC_TYPE_OF_LICENSE(LicenseKeys.GetMachineKey());
		if (days[0] > 0)
			licensed = true;
		else {
			checkLicense(typeStr, "Acme JDBC Driver For Dynamics GP 2015");
		}
		super.start(resDir);
	}

}
