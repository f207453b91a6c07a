/*
 * Plain SHA-1 when built with no key or a null key, else HMAC-SHA1 with the given key.
 */
package NorriTor;

/**
 * SHA1 digest, or its HMAC with a key; the no-argument form passes a null key.
 */
public class KeyedSha1Digest extends KeyedDigest
{

	public KeyedSha1Digest() throws CryptoException
	{
		this(null);
	}

	public KeyedSha1Digest(byte[] key) throws CryptoException
	{
		super("SHA1", key);
	}

}
