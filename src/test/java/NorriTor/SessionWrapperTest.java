/*
 * Runs SessionWrapper over a CryptoSession that holds a fresh 1024-bit RSA pair. It checks a
 * stored value, a signature tested against the original and a changed message, and RSA and AES
 * round trips.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

/** The crypto session behind SessionWrapper. */
class SessionWrapperTest {

	@Test
	void storesSignsAndEncryptsThroughItsSession() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		SessionWrapper session = new SessionWrapper(new CryptoSession(generator.generateKeyPair()), 0);
		session.writeValue(42);
		assertEquals(42, session.readValue());

		byte[] data = "hello".getBytes();
		byte[] signature = session.signData(data, "SHA256withRSA", false, 0);
		assertTrue(session.verifyData(data, "SHA256withRSA", signature, false, 0));
		// Changing one letter must make the same signature fail.
		assertFalse(session.verifyData("hellO".getBytes(), "SHA256withRSA", signature, false, 0));

		// With no IV or key given, the RSA transformation works from the session's key pair.
		byte[] rsa = session.encryptData(data, false, null, null, "RSA/ECB/PKCS1Padding");
		assertArrayEquals(data, session.decryptData(rsa, false, null, null, "RSA/ECB/PKCS1Padding"));
		byte[] key = new byte[16], iv = new byte[16];
		byte[] aes = session.encryptData(data, false, iv, key, "AES/CBC/PKCS5Padding");
		assertArrayEquals(data, session.decryptData(aes, false, iv, key, "AES/CBC/PKCS5Padding"));
		// AES round-trips with a 16-byte key and IV, while a 17-byte key is no valid AES size and
		// decryption fails with HandleException.
		assertThrows(HandleException.class, () -> session.decryptData(aes, false, iv, new byte[16 + 1], "AES/CBC/PKCS5Padding"));
	}

	@Test
	void closedHandleIsRefused() {
		// A wrapper built with no session refuses both reads and writes with PgpException.
		assertThrows(PgpException.class, () -> new SessionWrapper(null, 0).readValue());
		assertThrows(PgpException.class, () -> new SessionWrapper(null, 0).writeValue(1));
	}
}
