/*
 * Delegates to a single SecureRandom per instance, built with the platform's default algorithm.
 */
package NorriTor;

import java.security.SecureRandom;

/** Random bytes from the JDK's SecureRandom. */
class RandomNumberGenerator extends RandomGenerator {
	private final SecureRandom random = new SecureRandom();

	@Override
	public void nextBytes(byte[] data) {
		random.nextBytes(data);
	}
}
