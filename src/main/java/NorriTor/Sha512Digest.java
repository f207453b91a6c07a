package NorriTor;

public class Sha512Digest extends KeyedDigest
{
	/**
	 * Creates an unkeyed SHA-512 instance.
	 * @throws CryptoException  
	 */	
	public Sha512Digest() throws CryptoException
	{
		// Passes a null key; key handling lies with KeyedDigest.
		this(null);
	}
	
	/**
	 * Creates a SHA-512 instance with the given key.
	 * @param key Key to initialize the instance with.
	 * @throws CryptoException  
	 */	
	public Sha512Digest(byte[] key) throws CryptoException
	{
		super("SHA512", key);
	}
}
