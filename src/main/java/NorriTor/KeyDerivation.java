/*
 * Derives key material from a password string and salt. fillDerived asks deriveKey for as many
 * bytes as the key and IV arrays need together, then splits the result, key first. deriveKey uses
 * HmacKeyDeriver when the algorithm name contains "hmac", otherwise an iterated digest chain.
 * Defaults are MD5, an empty key and an empty salt.
 */
package NorriTor;

public class KeyDerivation
{
	private static byte[] EMPTY = new byte[0];
	private String algorithm = "MD5";
	private String key = "";
	private byte[] salt = new byte[0];
	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public void setSalt(byte[] salt)
	{
		this.salt = salt;
	}

	public void fillDerived(int iterations, byte[] k, byte[] iv)
			throws CryptoException
	{
		fillDerived(iterations, k, iv, false);
	}

	public void fillDerived(int iterations, byte[] k, byte[] iv, boolean skipFirst)
			throws CryptoException
	{
		int totalSize = 0;
		if (k != null)
		{
			totalSize += k.length;
		}
		if (iv != null)
		{
			totalSize += iv.length;
		}
		// A 16-byte k and an 8-byte iv request 24 bytes: the first 16 go to k and the last 8 to
		// iv. A null array takes no bytes.
		byte[] derived = deriveKey(iterations, algorithm, key, salt, totalSize, skipFirst);
		int offset = 0;
		if (k != null)
		{
			System.arraycopy(derived, offset, k, 0, k.length);
			offset += k.length;
		}
		if (iv != null)
		{
			System.arraycopy(derived, offset, iv, 0, iv.length);
			offset += iv.length;
		}
	}

	public static byte[] deriveKey(int iterations, String algorithm, String key, byte[] salt, int size, boolean skipFirst)
			throws CryptoException
	{
		// HMAC algorithms use the HMAC-based derivation, all others iterate a plain digest
		if (algorithm.toLowerCase().indexOf("hmac") >= 0)
		{
			HmacKeyDeriver mac = new HmacKeyDeriver();
			mac.setAlgorithm(algorithm);
			mac.setKeyBits(size * 8);
			mac.setPassword(key == null ? EMPTY : ArrayUtil.toBytes(key));
			mac.setIterations(iterations);
			mac.setSalt(salt);
			return mac.derive();
		}
		else
		{
			HashAlgorithm digest = Digests.create(algorithm);
			byte[] passwordbytes = EMPTY;
			if (key != null && key.length() > 0)
			{
				passwordbytes = ArrayUtil.toBytes(key);
			}
			if (salt == null)
			{
				salt = EMPTY;
			}
			byte[] derivedKey = new byte[size];
			byte[] block = EMPTY;
			int blockCount = 0;
			int blockPos = 0;
			int count = 0;

			// Each block hashes the previous block, the password and then the salt, with the
			// password first when skipFirst is set; the first previous block is empty. The block
			// is then rehashed iterations-1 more times, so 0 and 1 both mean a single hash. 24
			// bytes from a 16-byte digest take two blocks, using 8 bytes of the second.
			while (count < size)
			{
				digest.reset();
				if (!skipFirst)
				{
					digest.process(block, 0, block.length, block, 0);
				}
				digest.process(passwordbytes, 0, passwordbytes.length, passwordbytes, 0);
				if (skipFirst)
				{
					digest.process(block, 0, block.length, block, 0);
				}
				digest.update(salt, 0, salt.length);
				block = Digests.finish(digest);
				for (int i = 1; i < iterations; i++)
				{
					digest.reset();
					block = digest.digest(block);
				}
				while (count < size && blockPos < block.length)
				{
					derivedKey[count++] = block[blockPos++];
				}
				blockCount++;
				blockPos = 0;
			}
			return derivedKey;
		}

	}
}
