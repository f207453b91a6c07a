package NorriTor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets of the TDS fields that are not in a collation's code page.
 */
public class TdsCharsets {

	/** LOGIN7 passwords: UCS-2 once de-obfuscated. */
	public static final Charset PASSWORD = StandardCharsets.UTF_16LE;

	/** The PRELOGIN instance name. */
	public static final Charset INSTANCE_NAME = StandardCharsets.US_ASCII;
}
