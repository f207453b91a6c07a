/*
 * Runs one encrypt or decrypt call per buffer over the engine that a subclass passes in. setKey,
 * and setIV for a block engine, must come before encrypt or decrypt. Each call builds fresh
 * parameters from these fields and reinitializes the engine, and every failure comes back as
 * CryptoException.
 */
package NorriTor;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * A symmetric cipher over a BouncyCastle engine: block engines run in CBC with PKCS#7 padding (a
 * zero IV unless one is set), stream engines as they are.
 */
public class SymmetricCipher {
	protected byte[] key;
	protected byte[] iv;
	private final Object engine;

	/**
	 * @param engine a BlockCipher or StreamCipher
	 */
	protected SymmetricCipher(Object engine) {
		this.engine = engine;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	public byte[] encrypt(byte[] data) throws CryptoException {
		return run(true, data);
	}

	public byte[] decrypt(byte[] data) throws CryptoException {
		return run(false, data);
	}

	private byte[] run(boolean encrypt, byte[] data) throws CryptoException {
		try {
			return crypt(encrypt, data);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	protected byte[] crypt(boolean encrypt, byte[] data) throws Exception {
		CipherParameters params = new KeyParameter(key);
		byte[] out = new byte[data.length];
		// Stream engines are reinitialized on each call, so the keystream restarts with every
		// buffer and the output has the input's length.
		if (engine instanceof StreamCipher) {
			StreamCipher cipher = (StreamCipher) engine;
			cipher.init(encrypt, params);
			cipher.processBytes(data, 0, data.length, out, 0);
			return out;
		}
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance((BlockCipher) engine));
		cipher.init(encrypt, iv == null ? params : new ParametersWithIV(params, iv));
		// getOutputSize is an upper bound: encrypting 10 bytes with an 8-byte block gives 16 after
		// padding, while decrypting 16 bytes gives at most 16 before doFinal strips the padding.
		out = new byte[cipher.getOutputSize(data.length)];
		int length = cipher.processBytes(data, 0, data.length, out, 0);
		length += cipher.doFinal(out, length);
		// Trims the buffer to the bytes actually written, which on decryption is fewer than its
		// size.
		return Arrays.copyOf(out, length);
	}
}
