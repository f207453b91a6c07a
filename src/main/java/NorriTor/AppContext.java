/*
 * The constructor records where the code was loaded from. It writes into DriverSettings.global,
 * the one settings object that every instance shares.
 */
package NorriTor;

import java.io.File;

/**
 * The running application and its settings: serial number and the folders it runs from. A value
 * that is not known stays null.
 */
public class AppContext {
	public final DriverSettings settings = DriverSettings.global;

	/** appBin is the folder of the code (the jar's folder, or the classes folder), appRoot its parent. */
	public AppContext() {
		try {
			File bin = new File(AppContext.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// For a jar the location is the jar file itself, so its folder is used: /x/lib/app.jar
			// gives appBin /x/lib and appRoot /x.
			if (bin.isFile())
				bin = bin.getParentFile();
			settings.appBin = bin.getPath();
			settings.appRoot = bin.getParent();
		} catch (Exception e) {
			// no code source: the folders stay unknown
		}
	}
}
