/*
 * Reuses the create request unchanged but names the Update operation instead.
 */
package NorriTor;

/**
 * Replaces a record of a Dynamics GP object with the given one (input record), found by its key.
 */
public class SoapUpdateCommand extends SoapCreateCommand {

	protected String getOperation(String gpobject) {
		return "Update" + gpobject;
	}
}
