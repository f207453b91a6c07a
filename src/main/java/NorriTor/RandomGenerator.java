/*
 * Subclasses fill the given array in place with random bytes.
 */
package NorriTor;

/**
 * Source of random bytes.
 */
public abstract class RandomGenerator {
	public abstract void nextBytes(byte[] data);
}
