/*
 * Derives a key with Bouncy Castle's PKCS5S2ParametersGenerator over the digest behind an HMAC
 * name. The algorithm, key size, password, iteration count and salt must all be set before derive
 * is called, and derive reads them all at once.
 */
package NorriTor;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

/**
 * PBKDF2 (RFC 8018) with the HMAC named by the algorithm, e.g. "HmacSHA1".
 */
class HmacKeyDeriver {
	private String algorithm;
	private int keyBits;
	private byte[] password;
	private int iterations;
	private byte[] salt;

	void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	void setKeyBits(int keyBits) {
		this.keyBits = keyBits;
	}

	void setPassword(byte[] password) {
		this.password = password;
	}

	void setIterations(int iterations) {
		this.iterations = iterations;
	}

	void setSalt(byte[] salt) {
		this.salt = salt;
	}

	byte[] derive() throws CryptoException {
		// Every hmac is removed, in any case, to get the digest name: HmacSHA256 becomes SHA256.
		// Bouncy Castle's DigestFactory returns null for a name it does not know, and that case is
		// refused below.
		Digest digest = DigestFactory.getDigest(algorithm.replaceAll("(?i)hmac", ""));
		if (digest == null) {
			throw new CryptoException("Could not create key derivation: \"" + algorithm + "\" not supported.");
		}
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(digest);
		generator.init(password, salt, iterations);
		// The size is given in bits, so 256 gives a 32-byte key.
		return ((KeyParameter) generator.generateDerivedParameters(keyBits)).getKey();
	}
}
