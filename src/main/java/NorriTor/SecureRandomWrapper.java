/*
 * Wraps a SHA1PRNG SecureRandom and exposes byte filling and bounded integers.
 */
package NorriTor;

import java.security.SecureRandom;

/**
 * Wrapper around SecureRandom.
 */
public class SecureRandomWrapper {
    SecureRandom random;

    public SecureRandomWrapper() {
        // Any failure to get the algorithm becomes an unchecked RuntimeException, so callers need
        // no checked handling.
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (Exception ex) {
            throw new RuntimeException("Failed to initialize random number generator.");
        }
    }

    public void fillBytes(byte[] data) {
        random.nextBytes(data);
    }

    public int nextInt(int max) {
        // Returns 0 up to max minus 1; SecureRandom throws if max is not positive.
        return random.nextInt(max);
    }
}
