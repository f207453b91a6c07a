package NorriTor;

/**
 * SHA1 digest; the no-argument form passes a null seed.
 */
public class Sha1Digest2 extends KeyedDigest
{

	public Sha1Digest2() throws CryptoException
	{
		this(null);
	}

	public Sha1Digest2(byte[] seed) throws CryptoException
	{
		super("SHA1", seed);
	}

}
