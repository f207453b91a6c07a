/*
 * HMAC base class that starts with an empty key, whose block is all zeros; setKey replaces the
 * block and resets so the inner pad is applied again.
 */
package NorriTor;

/**
 * An HMAC over the named hash; the key is empty until setKey.
 */
public abstract class MacAlgorithm extends KeyedDigest {
	protected MacAlgorithm(String hashName) throws CryptoException {
		super(hashName, new byte[0]);
	}

	public void setKey(byte[] key) {
		keyBlock = prepareKey(md, key);
		reset();
	}
}
