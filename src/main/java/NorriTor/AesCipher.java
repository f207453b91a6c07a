/*
 * Static helpers wrap the JDK's AES-CBC, HMAC-SHA1 and SHA-1, and every failure becomes a
 * ProviderException named AesCipher. encrypt and decrypt both get a fresh Cipher from cipher().
 * encrypt returns base64 of the IV followed by the cipher text, and decrypt skips that leading IV.
 * The instance side only hands AESEngine to SymmetricCipher.
 */
package NorriTor;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;

/**
 * AES-CBC (ISO 10126 padding) with the IV written before the cipher text, and the HMAC-SHA1 and SHA-1
 * that sign and digest the same messages.
 */
public class AesCipher extends SymmetricCipher {

	AesCipher() {
		super(AESEngine.newInstance());
	}

	/** Base64 of iv followed by data encrypted under key. */
	public static String encrypt(byte[] data, byte[] iv, byte[] key) throws ProviderException {
		try {
			// ISO 10126 padding always adds 1 to 16 bytes, so the cipher text is the next multiple
			// of 16 above the data length: 20 bytes seal to 32, and 16 bytes also seal to 32.
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv, key).doFinal(data);
			// With a 16-byte IV and 32 sealed bytes this encodes 48 bytes, which is 64 base64
			// characters.
			return CodecUtil.encodeBase64(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
		} catch (Exception e) {
			throw new ProviderException("AesCipher", CodecUtil.getErrorMessage(e), e);
		}
	}

	/** The UTF-8 text of data, an IV of 16 bytes followed by the cipher text, decrypted under key. */
	public static String decrypt(byte[] data, byte[] iv, byte[] key) throws ProviderException {
		try {
			// The first 16 bytes of data are skipped as the IV, and the cipher is initialised from
			// the iv argument. Data shorter than 16 bytes gives a negative length, which doFinal
			// refuses; that error is wrapped like the others.
			return CodecUtil.bytesToString(cipher(Cipher.DECRYPT_MODE, iv, key).doFinal(data, 16, data.length - 16));
		} catch (Exception e) {
			throw new ProviderException("AesCipher", CodecUtil.getErrorMessage(e), e);
		}
	}

	/**
	 * A new Cipher is made per call, so calls share no state. The key must be 16, 24 or 32 bytes
	 * and the IV 16 bytes, or init throws.
	 */
	private static Cipher cipher(int mode, byte[] iv, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	/**
	 * Returns a 20-byte tag. An empty key makes SecretKeySpec throw, and that error is wrapped
	 * too.
	 */
	public static byte[] hmac(byte[] data, byte[] key) throws ProviderException {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return mac.doFinal(data);
		} catch (Exception e) {
			throw new ProviderException("AesCipher", CodecUtil.getErrorMessage(e), e);
		}
	}

	/**
	 * Returns the 20-byte SHA-1 digest.
	 */
	public static byte[] digest(byte[] data) throws ProviderException {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (Exception e) {
			throw new ProviderException("AesCipher", CodecUtil.getErrorMessage(e), e);
		}
	}
}
