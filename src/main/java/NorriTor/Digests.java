/*
 * Creates hash objects by name through a new CryptoProvider on each call and returns their final
 * digest.
 */
package NorriTor;

/**
 * Hashes by name for the key derivation.
 */
class Digests {
	static HashAlgorithm create(String name) throws CryptoException {
		return new CryptoProvider().createHashAlgorithm(name);
	}

	static byte[] finish(HashAlgorithm hash) {
		return hash.getDigest();
	}
}
