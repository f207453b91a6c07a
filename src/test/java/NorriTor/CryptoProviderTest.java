/*
 * Exercises the provider's factories by name, and also the lower-level digest, MAC, cipher and
 * key-derivation classes. Most checks compare with BouncyCastle or the JDK on the same input, and
 * a few with fixed expected hex. Names are passed in mixed case and in several spellings to
 * exercise the name lookup.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/** Hashes, MACs, random generators, ciphers and key derivation, against published vectors or the JDK/BouncyCastle. */
class CryptoProviderTest {
	/**
	 * Passed directly to each getInstance call, so it need not be registered with Security and the
	 * reference results never come from the provider under test.
	 */
	static final Provider BC = new BouncyCastleProvider();
	static final HexFormat HEX = HexFormat.of();
	static final byte[] ABC = bytes("abc");
	static final byte[] JEFE = bytes("Jefe");
	static final byte[] WHAT = bytes("what do ya want for nothing?");

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String hex(byte[] b) {
		return HEX.formatHex(b);
	}

	@Test
	void providerCreatesEveryHashByNameIgnoringCase() throws Exception {
		CryptoProvider provider = new CryptoProvider();
		// Each pair is a name the provider must accept and the standard name BouncyCastle knows,
		// e.g. "sha3_512" must give the same digest as "SHA3-512".
		String[][] names = { { "SHA1", "SHA-1" }, { "md2", "MD2" }, { "Md4", "MD4" }, { "MD5", "MD5" },
				{ "sha-224", "SHA-224" }, { "SHA256", "SHA-256" }, { "sha384", "SHA-384" }, { "SHA-512", "SHA-512" },
				{ "ripemd-160", "RIPEMD160" }, { "SHA3_224", "SHA3-224" }, { "sha3-256", "SHA3-256" },
				{ "SHA3-384", "SHA3-384" }, { "sha3_512", "SHA3-512" } };
		for (String[] n : names) {
			HashAlgorithm h = provider.createHashAlgorithm(n[0]);
			byte[] expected = MessageDigest.getInstance(n[1], BC).digest(ABC);
			assertArrayEquals(expected, h.digest(ABC), n[0]);
			// A second digest on the same object shows that digest resets it; any leftover state
			// would change the result.
			assertArrayEquals(expected, h.digest(ABC), n[0] + " after reset");
		}
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				hex(provider.createHashAlgorithm("SHA-256").digest(ABC)));
		// Expected is the 16-byte MD5 of "abc" followed by its 20-byte SHA-1, the same values
		// asserted one at a time in later tests.
		byte[] both = provider.createHashAlgorithm("MD5SHA1").digest(ABC);
		assertEquals("900150983cd24fb0d6963f7d28e17f72a9993e364706816aba3e25717850c26c9cd0d89d", hex(both));
		CryptoException e = assertThrows(CryptoException.class, () -> provider.createHashAlgorithm("Sha-999"));
		assertEquals("Could not create hash algorithm: \"Sha-999\" not supported.", e.getMessage());
	}

	@Test
	void providerCreatesEveryMacThatAuthenticatesWithItsKey() throws Exception {
		CryptoProvider provider = new CryptoProvider();
		// 131 bytes is more than every HMAC block size here (at most 128, for SHA-384 and
		// SHA-512), so the key-hashing path runs; JEFE covers short keys.
		byte[] longKey = new byte[131];
		Arrays.fill(longKey, (byte) 0xaa);
		for (String name : new String[] { "HmacSHA1", "hmacmd5", "HMACSHA256", "HmacSHA224", "HmacSHA384",
				"HmacSHA512", "HmacRIPEMD160" }) {
			MacAlgorithm mac = provider.createMacAlgorithm(name);
			for (byte[] key : new byte[][] { JEFE, longKey }) {
				// The same mac object is rekeyed, which checks that setKey replaces the previous
				// key.
				mac.setKey(key);
				// Builds the BouncyCastle name from the test's name, e.g. "hmacmd5" becomes
				// "HMACMD5" and then "HmacMD5".
				Mac jce = Mac.getInstance(name.toUpperCase().replace("HMAC", "Hmac"), BC);
				jce.init(new SecretKeySpec(key, "HMAC"));
				assertArrayEquals(jce.doFinal(WHAT), mac.digest(WHAT), name);
			}
		}
		MacAlgorithm mac = provider.createMacAlgorithm("HmacSHA256");
		mac.setKey(JEFE);
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", hex(mac.digest(WHAT)));
		CryptoException e = assertThrows(CryptoException.class, () -> provider.createMacAlgorithm("HmacFoo"));
		assertEquals("Could not create keyed hash algorithm: \"HmacFoo\" not supported.", e.getMessage());
	}

	@Test
	void providerCreatesRandomGenerators() throws Exception {
		CryptoProvider provider = new CryptoProvider();
		for (String name : new String[] { "RNG", "rc4" }) {
			RandomGenerator random = provider.createRandomGenerator(name);
			byte[] a = new byte[32], b = new byte[32];
			random.nextBytes(a);
			random.nextBytes(b);
			// An all-zero output, or two equal 32-byte draws, would be vanishingly unlikely from a
			// working generator.
			assertFalse(Arrays.equals(a, new byte[32]) || Arrays.equals(a, b), name);
		}
		assertThrows(CryptoException.class, () -> provider.createRandomGenerator("dice"));
	}

	@Test
	void providerCreatesEveryCipherThatEncryptsAndDecryptsBack() throws Exception {
		CryptoProvider provider = new CryptoProvider();
		byte[] plain = bytes("Thirty-seven bytes of plain text here");
		// Each cipher name comes with a key length in bytes; the lengths vary to cover aliases and
		// variable-length keys, e.g. "arcfour" with 5 bytes.
		String[][] ciphers = { { "AES", "16" }, { "3des", "24" }, { "TripleDES", "16" }, { "des", "8" }, { "rc2", "16" },
				{ "cast5", "16" }, { "CAST128", "10" }, { "blowfish", "20" }, { "twofish", "32" }, { "idea", "16" },
				{ "RC4", "16" }, { "arcfour", "5" }, { "tea", "16" }, { "xtea", "16" }, { "BlockTea", "16" },
				{ "xxtea", "16" }, { "CorrectedBlockTea", "16" } };
		for (String[] c : ciphers) {
			SymmetricCipher cipher = provider.createSymmetricCipher(c[0]);
			byte[] key = new byte[Integer.parseInt(c[1])];
			// Keys are random on each run, so the round trips cannot depend on one fixed key.
			new RandomNumberGenerator().nextBytes(key);
			cipher.setKey(key);
			byte[] encrypted = cipher.encrypt(plain);
			// 37 bytes is not a multiple of a block, so the cipher must pad or stream; only the
			// first 37 output bytes are compared with the plain text.
			assertFalse(Arrays.equals(plain, Arrays.copyOf(encrypted, plain.length)), c[0]);
			assertArrayEquals(plain, cipher.decrypt(encrypted), c[0]);
			// Covers empty input, less than one 8-byte block, and exactly one block.
			for (int n : new int[] { 0, 5, 8 }) {
				byte[] part = Arrays.copyOf(plain, n);
				assertArrayEquals(part, cipher.decrypt(cipher.encrypt(part)), c[0] + " " + n);
			}
		}
		// FIPS-197 C.1: with no IV set, the first CBC block is the plain AES block.
		SymmetricCipher aes = provider.createSymmetricCipher("aes");
		aes.setKey(HEX.parseHex("009e604a6e419cd6a010ed980eea3d8a"));
		byte[] block = aes.encrypt(HEX.parseHex("00112233445566778899aabbccddeeff"));
		assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", hex(Arrays.copyOf(block, 16)));
		// With an IV the result is the JDK's AES/CBC/PKCS5Padding.
		byte[] iv = new byte[16];
		// A single nonzero IV byte is enough for a cipher that ignored the IV to fail the
		// comparison.
		iv[3] = 7;
		aes.setIV(iv);
		Cipher jce = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex("009e604a6e419cd6a010ed980eea3d8a"), "AES"),
				new IvParameterSpec(iv));
		assertArrayEquals(jce.doFinal(plain), aes.encrypt(plain));
		SymmetricCipher des = provider.createSymmetricCipher("des");
		// setKey accepts a 3-byte DES key; the error only appears when encrypting.
		des.setKey(new byte[3]);
		assertThrows(CryptoException.class, () -> des.encrypt(plain));
		CryptoException e = assertThrows(CryptoException.class, () -> provider.createSymmetricCipher("rot13"));
		assertEquals("Could not create symmetric algorithm: \"rot13\" not supported.", e.getMessage());
	}

	@Test
	void xxteaMatchesPublishedVectors() {
		int[] v = { 0, 0 };
		// code changes the int array in place; here the key is four zero words.
		XXTEACipher.code(v, new int[4], true);
		assertArrayEquals(new int[] { 0x053704AB, 0x575D8C80 }, v);
		v = new int[] { 0x01020304, 0x05060708 };
		XXTEACipher.code(v, new int[4], true);
		assertArrayEquals(new int[] { 0xE6911910, 0x0C35DCDA }, v);
		// Decrypting the second result restores its input.
		XXTEACipher.code(v, new int[4], false);
		assertArrayEquals(new int[] { 0x01020304, 0x05060708 }, v);
	}

	@Test
	void sha1DigestStreamsLikeTheJdk() throws Exception {
		Sha1Digest sha = new Sha1Digest();
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(sha.digest(ABC)));
		MessageDigest jdk = MessageDigest.getInstance("SHA-1");
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			// i * 7 cast to byte gives varied, repeatable data.
			data[i] = (byte) (i * 7);
		}
		// Prefix lengths from 0 to 299 cross the 64-byte block boundary and the 56-byte padding
		// edge, where an extra block is needed; jdk.digest() also resets the JDK digest before the
		// next length.
		for (int n = 0; n < data.length; n++) {
			jdk.update(data, 0, n);
			assertArrayEquals(jdk.digest(), sha.digest(Arrays.copyOf(data, n)), "length " + n);
		}
		byte[] a = new byte[1000];
		Arrays.fill(a, (byte) 'a');
		for (int i = 0; i < 1000; i++) {
			// 1000 calls of 1000 bytes feed a million 'a' bytes, and Digests.finish then yields
			// the digest; this holds only if the earlier digest calls left sha reset.
			sha.process(a, 0, a.length, a, 0);
		}
		assertEquals("34aa973cd4c4daa4f61eeb2bdbad27316534016f", hex(Digests.finish(sha)));
		assertThrows(ArgumentNullException.class, () -> sha.update(null, 0, 1));
	}

	@Test
	void keyedDigestsArePlainOrHmac() throws Exception {
		// With no key the class computes plain SHA-1.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(new KeyedSha1Digest().digest(ABC)));
		// RFC 2202 and RFC 4231 test case 2
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", hex(new KeyedSha1Digest(JEFE).digest(WHAT)));
		assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd"
				+ "454d4423643ce80e2a9ac94fa54ca49f", hex(new Sha512Digest().digest(ABC)));
		assertEquals("164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea2505549758bf75c05a994a6d034f65f8f0e6fd"
				+ "caeab1a34d4a6b4b636e070a38bce737", hex(new Sha512Digest(JEFE).digest(WHAT)));
		assertEquals("750c783e6ab0b503eaa86e310a5db738", hex(new Md5Digester(JEFE).digest(WHAT)));
		// A null key gives plain MD5.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(new Md5Digester(null).digest(ABC)));
		byte[] longKey = new byte[80];
		Arrays.fill(longKey, (byte) 0xaa);
		// RFC 2202 test case 6: a key longer than the block is hashed first
		assertEquals("6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd", hex(new Md5Digester(longKey).digest(
				bytes("Test Using Larger Than Block-Size Key - Hash Key First"))));
		for (byte[] key : new byte[][] { null, JEFE }) {
			Md5Digester md5 = new Md5Digester(key);
			// The streaming path of reset, process and finish must equal the one-shot digest, both
			// keyed and unkeyed.
			md5.reset();
			md5.process(WHAT, 0, WHAT.length, null, 0);
			assertArrayEquals(new Md5Digester(key).digest(WHAT), Digests.finish(md5));
		}
	}

	@Test
	void keyDerivationByDigestAndByHmac() throws Exception {
		KeyDerivation kd = new KeyDerivation();
		kd.setKey("password");
		kd.setSalt(HEX.parseHex("0102030405060708"));
		byte[] key = new byte[32], iv = new byte[16];
		// One call with one iteration fills both the 32-byte key and the 16-byte IV.
		kd.fillDerived(1, key, iv);
		// openssl enc -aes-256-cbc -md md5 -S 0102030405060708 -pass pass:password -P
		assertEquals("E7B0971E52CA5CC8D0539FB3412F6316F7BA2E6EE293D9F3457B99436B51CE02", HEX.withUpperCase().formatHex(key));
		assertEquals("8D450E2ED75A84A923D4EAC9FE49226B", HEX.withUpperCase().formatHex(iv));
		// RFC 6070
		assertEquals("4b007901b765489abead49d926f721d065a429c1",
				hex(KeyDerivation.deriveKey(4096, "HmacSHA1", "password", bytes("salt"), 20, false)));
		assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038",
				hex(KeyDerivation.deriveKey(4096, "HMACSHA1", "passwordPASSWORDpassword",
						bytes("saltSALTsaltSALTsaltSALTsaltSALTsalt"), 25, false)));
		// a null password is empty, as in PBKDF2WithHmacSHA1 with new PBEKeySpec(null, salt, 2, 128)
		assertEquals("133a4ce837b4d2521ee2bf03e11c71ca", hex(KeyDerivation.deriveKey(2, "HmacSHA1", null, bytes("salt"), 16, false)));
		// Unknown names fail, with or without the Hmac prefix.
		assertThrows(CryptoException.class, () -> KeyDerivation.deriveKey(1, "HmacNone", "p", new byte[1], 8, false));
		assertThrows(CryptoException.class, () -> KeyDerivation.deriveKey(1, "None", "p", new byte[1], 8, false));
	}

	@Test
	void blockCipherStreamRunsCast128InCfbAndOfb() throws Exception {
		byte[] plain = HEX.parseHex("0123456789ABCDEF");
		// RFC 2144 B.1: with the plaintext as IV, the first CFB keystream block is its encryption.
		String[][] vectors = { { "0123456712345678234567893456789A", "238B4FE5847E44B2" },
				{ "01234567123456782345", "EB6A711A2C02271B" }, { "0123456712", "7AC816D16E9B302E" } };
		for (String[] v : vectors) {
			// A zero plaintext makes the CFB output equal to the keystream, which is the encrypted
			// IV; the three keys are 16, 10 and 5 bytes long.
			BlockCipherStream cast = new BlockCipherStream(HEX.parseHex(v[0]), plain, BlockCipherBase.MODE_CFB, 0);
			assertEquals(v[1], HEX.withUpperCase().formatHex(cast.encrypt(new byte[8])));
		}
		byte[] key = HEX.parseHex(vectors[0][0]);
		byte[] data = bytes("Thirty-seven bytes of plain text here");
		String[][] modes = { { "CFB", "0" }, { "OFB", "1" } };
		for (String[] m : modes) {
			// The second number of each row picks the mode.
			BlockCipherStream cast = new BlockCipherStream(key, plain, Integer.parseInt(m[1]), 0);
			Cipher bc = Cipher.getInstance("CAST5/" + m[0] + "/NoPadding", BC);
			bc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "CAST5"), new IvParameterSpec(plain));
			byte[] encrypted = cast.encrypt(data);
			// With NoPadding the BouncyCastle output is as long as the input, so a match means CFB
			// and OFB add no padding here.
			assertArrayEquals(bc.doFinal(data), encrypted, m[0]);
			// Decrypting on the same object works only if each call starts again from the IV.
			assertArrayEquals(data, cast.decrypt(encrypted), m[0]);
		}
	}

	@Test
	void secureRandomWrapperGivesBytesAndBoundedInts() {
		SecureRandomWrapper random = new SecureRandomWrapper();
		byte[] data = new byte[32];
		random.fillBytes(data);
		assertFalse(Arrays.equals(new byte[32], data));
		for (int i = 0; i < 100; i++) {
			int n = random.nextInt(10);
			// The bound is exclusive: results run from 0 to 9.
			assertTrue(n >= 0 && n < 10);
		}
	}
}
