/*
 * Maps an algorithm name to a new hash, keyed-hash, random-generator or symmetric-cipher object,
 * matching after lowercasing the name, so callers may use any letter case. Each factory method
 * tests its own fixed set of names and returns a fresh instance on every call, so instances are
 * never shared between callers. An unmatched name raises CryptoException quoting the caller's
 * spelling. The constructor fills five name lists, one per algorithm kind.
 */
package NorriTor;

import java.util.List;
import java.util.Vector;

/**
 This is the CryptoProvider module, it ties the various
 crypto modules together and exports the appropriate
 interfaces via Factory Methods.
 */
class CryptoProvider extends CryptoProviderBase {
	/**
	 * Each list holds lowercase names in insertion order; a Vector is created for each in the
	 * constructor.
	 */
	private List publicKeyAlgorithms;
	private List hashAlgorithms;
	private List macAlgorithms;
	private List randomAlgorithms;
	private List cipherAlgorithms;
	
	/**
	 Default constructor.
	 */
	public CryptoProvider() {
		publicKeyAlgorithms = new Vector();
		hashAlgorithms      = new Vector();
		macAlgorithms       = new Vector();
		randomAlgorithms    = new Vector();
		cipherAlgorithms    = new Vector();
		
		publicKeyAlgorithms.add( "rsa" );
		publicKeyAlgorithms.add( "dsa" );
		
		// Both the bare and hyphenated spellings are recorded, so "sha256" and "sha-256" each
		// appear as separate entries.
		hashAlgorithms.add( "sha1" );
		hashAlgorithms.add( "sha256" );
		hashAlgorithms.add( "sha-256" );
		hashAlgorithms.add( "sha384" );
		hashAlgorithms.add( "sha-384" );
		hashAlgorithms.add( "sha512" );
		hashAlgorithms.add( "sha-512" );
		hashAlgorithms.add( "sha224" );
		hashAlgorithms.add( "sha-224" );
		hashAlgorithms.add( "md2" );
		hashAlgorithms.add( "md4" );
		hashAlgorithms.add( "md5" );
		hashAlgorithms.add( "md5sha1" );
		
		macAlgorithms.add( "hmacsha1" );
		macAlgorithms.add( "hmacsha256" );
		macAlgorithms.add( "hmacmd5" );
		macAlgorithms.add( "hmacsha224" );
		macAlgorithms.add( "hmacsha384" );
		macAlgorithms.add( "hmacsha512" );
		macAlgorithms.add( "hmacripemd160" );
		
		randomAlgorithms.add( "rng" );
		randomAlgorithms.add( "rc4" );
		
		cipherAlgorithms.add( "aes" );
		cipherAlgorithms.add( "3des" );
		cipherAlgorithms.add( "tripledes" );
		cipherAlgorithms.add( "des" );
		cipherAlgorithms.add( "cast5" );
		cipherAlgorithms.add( "cast128" );
		cipherAlgorithms.add( "blowfish" );
		cipherAlgorithms.add( "arcfour" );
	}
	
	/**
	 Returns the name of the algorithm provider.
	 @return String
	 */
	@Override
	public String getProviderName() {
		return "Example Corp Default Crypto Provider";
	}
	
	/**
	 Returns a hash algorithm instance.
	 @param name The name of the hash algorithm
	 @return HashAlgorithm
	 */
	@Override
	public HashAlgorithm createHashAlgorithm( String name )
	throws CryptoException {
		// The caller's spelling is kept only for the error message, while matching uses the
		// lowercased copy; a null name fails at toLowerCase with a NullPointerException.
		String original = name;
		name = name.toLowerCase();
		
		// Every test is an exact equality on the lowercased name, so the order of the checks does
		// not change the result, e.g. "SHA-1" becomes "sha-1" and returns a Sha1Digest.
		if ( name.equals( "sha1" ) || name.equals( "sha-1" ) )
			return new Sha1Digest();
		if ( name.equals( "md2" ) )
			return new MD2Digest();
		if ( name.equals( "md4" ) )
			return new MD4Digest();
		if ( name.equals( "md5" ) )
			return new MD5Digest();
		if ( name.equals( "md5sha1" ) )
			return new MD5SHA1Digest();
		if ( name.equals( "sha224" ) || name.equals( "sha-224" ) )
			return new SHA224Digest();
		if ( name.equals( "sha256" ) || name.equals( "sha-256" ) )
			return new SHA256Digest();
		if ( name.equals( "sha384" ) || name.equals( "sha-384" ) )
			return new SHA384Digest();
		if ( name.equals( "sha512" ) || name.equals( "sha-512" ) )
			return new Sha512Digest();
		// Three spellings lead to the same digest class.
		if ( name.equals( "ripemd160" ) || name.equals( "ripemd-160" ) || name.equals( "md160" ) )
			return new RIPEMD160Digest();
		if ( name.equals( "sha3_224" ) || name.equals( "sha3-224" ) )
			return new SHA3_224Digest();
		if ( name.equals( "sha3_256" ) || name.equals( "sha3-256" ) )
			return new SHA3_256Digest();
		if ( name.equals( "sha3_384" ) || name.equals( "sha3-384" ) )
			return new SHA3_384Digest();
		if ( name.equals( "sha3_512" ) || name.equals( "sha3-512" ) )
			return new SHA3_512Digest();
		// For input "Foo" the message reads: Could not create hash algorithm: "Foo" not supported.
		throw new CryptoException( "Could not create hash algorithm: \""
								   + original + "\" not supported." );
	}
	
	/**
	 Returns a keyed hash algorithm instance.
	 @param name The name of the hash algorithm
	 @return MacAlgorithm
	 */
	@Override
	public MacAlgorithm createMacAlgorithm( String name )
	throws CryptoException {
		String original = name;
		name = name.toLowerCase();
		
		// Keyed-hash names are accepted only without hyphens, so "HmacSHA256" matches after
		// lowercasing but "hmac-sha256" reaches the exception.
		if ( name.equals( "hmacsha1" ) )
			return new HmacSHA1();
		if ( name.equals( "hmacmd5" ) )
			return new HmacMD5();
		if ( name.equals( "hmacsha256" ) )
			return new HmacSHA256();
		if ( name.equals( "hmacsha224" ) )
			return new HmacSHA224();
		if ( name.equals( "hmacsha384" ) )
			return new HmacSHA384();
		if ( name.equals( "hmacsha512" ) )
			return new HmacSHA512();
		if ( name.equals( "hmacripemd160" ) )
			return new HmacRIPEMD160();
			
		throw new CryptoException( "Could not create "
								   + "keyed hash algorithm: \"" + original + "\" not supported." );
	}
	
	/**
	 Returns a random number generator.
	 @param name The name of the generator algorithm
	 @return RandomGenerator
	 */
	@Override
	public RandomGenerator createRandomGenerator( String name )
	throws CryptoException {
		String original = name;
		name = name.toLowerCase();
		
		// Only these two names are accepted here.
		if ( name.equals( "rng" ) )
			return new RandomNumberGenerator();
		if ( name.equals( "rc4" ) )
			return new RC4Generator();
			
		throw new CryptoException( "Could not create random number "
								   + "generator: \"" + original + "\" not supported." );
	}
	
	/**
	 Returns a symmetric cipher algorithm instance.
	 @param name The name of the cipher
	 @return SymmetricCipher
	 */
	@Override
	public SymmetricCipher createSymmetricCipher( String name )
	throws CryptoException {
		String original = name;
		name = name.toLowerCase();
		
		if ( name.equals( "aes" ) )
			return new AesCipher();
		// Two aliases select the same triple-DES class, as with "cast5"/"cast128" and
		// "xtea"/"blocktea" below.
		if ( name.equals( "3des" ) || name.equals( "tripledes" ) )
			return new TripleDESCipher();
		if ( name.equals( "des" ) )
			return new DESCipher();
		if ( name.equals( "rc2" ) )
			return new RC2Cipher();
		if ( name.equals( "cast5" ) || name.equals( "cast128" ) )
			return new CAST5Cipher();
		if ( name.equals( "blowfish" ) )
			return new BlowfishCipher();
		if ( name.equals( "twofish" ) )
			return new TwofishCipher();
		if ( name.equals( "idea" ) )
			return new IDEACipher();
		// The name "rc4" is shared with createRandomGenerator; which object comes back depends
		// only on which factory method is called.
		if ( name.equals( "rc4" ) || name.equals( "arcfour" ) )
			return new ARCFourCipher();
		if ( name.equals( "tea" ) )
			return new TEACipher();
		if ( name.equals( "xtea" ) || name.equals( "blocktea" ) )
			return new XTEACipher();
		if ( name.equals( "xxtea" ) || name.equals( "correctedblocktea" ) )
			return new XXTEACipher();
			
		// Reached only when none of the cipher names above matched the lowercased input.
		throw new CryptoException( "Could not create symmetric algorithm: \""
								   + original + "\" not supported." );
	}
}
