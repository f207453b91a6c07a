/*
 * Abstract factory that a provider implements to create hash, MAC, random and symmetric cipher
 * objects by algorithm name. Each creation may fail with CryptoException.
 */
package NorriTor;

/**
 * Factory of the hash, MAC, random and cipher algorithms, by name.
 */
public abstract class CryptoProviderBase {
	public abstract String getProviderName();

	public abstract HashAlgorithm createHashAlgorithm(String name) throws CryptoException;

	public abstract MacAlgorithm createMacAlgorithm(String name) throws CryptoException;

	public abstract RandomGenerator createRandomGenerator(String name) throws CryptoException;

	public abstract SymmetricCipher createSymmetricCipher(String name) throws CryptoException;
}
