/*
 * Picks the code of a ProviderException, or CodecUtil's error message for any other exception.
 */
package NorriTor;

/**
 * What an error is reported by.
 */
public class ErrorUtil {

	/** The code of a ProviderException; any other exception has only its message to stand for it. */
	public static String getCode(Exception e) {
		return e instanceof ProviderException ? ((ProviderException) e).getCode() : CodecUtil.getErrorMessage(e);
	}
}
