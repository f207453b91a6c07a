package NorriTor;

/**
 * SHA1 digest; the no-argument form passes a null seed.
 */
public class Sha1Digest2 extends DigestBase
{

	public Sha1Digest2() throws DigestException
	{
		this(null);
	}

	public Sha1Digest2(byte[] seed) throws DigestException
	{
		super("SHA1", seed);
	}

}
