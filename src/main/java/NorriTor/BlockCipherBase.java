/*
 * Turns a subclass's single-block encryption into a CFB or OFB keystream. transform keeps a shift
 * register that starts from the IV, encrypts it into blockBuffer every feedbackSize bytes and XORs
 * that keystream into the data. Subclasses supply encryptBlock and set encryptSupported and
 * decryptSupported; both flags start false, so both calls throw until a subclass sets them.
 */
package NorriTor;

import java.util.Arrays;

/**
 * A block cipher run as a stream in a mode that needs only its forward direction: CFB or OFB,
 * feeding back feedbackSize bytes per step. Each encrypt or decrypt call starts from the IV.
 * Padding does not apply to these modes.
 */
public abstract class BlockCipherBase {
	public static final int MODE_CFB = 0;
	public static final int MODE_OFB = 1;

	/** The block the subclass encrypts in place. */
	protected byte[] blockBuffer;
	protected boolean encryptSupported;
	protected boolean decryptSupported;
	private final byte[] iv;
	private final int feedbackSize;
	private final int mode;

	protected BlockCipherBase(byte[] iv, int blockSize, int feedbackSize, int mode, int paddingMode) {
		this.iv = iv;
		this.blockBuffer = new byte[blockSize];
		this.feedbackSize = feedbackSize;
		this.mode = mode;
	}

	/**
	 * Encrypts blockBuffer in place with the key.
	 */
	protected abstract void encryptBlock() throws Exception;

	public byte[] encrypt(byte[] data) throws Exception {
		if (!encryptSupported) {
			throw new CryptoException("Encryption is not supported.");
		}
		return transform(data, true);
	}

	public byte[] decrypt(byte[] data) throws Exception {
		if (!decryptSupported) {
			throw new CryptoException("Decryption is not supported.");
		}
		return transform(data, false);
	}

	private byte[] transform(byte[] data, boolean encrypt) throws Exception {
		int blockSize = blockBuffer.length;
		// An IV shorter than the block is padded with zeros, and a longer one is cut.
		byte[] register = Arrays.copyOf(iv, blockSize);
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			int pos = i % feedbackSize;
			// With 16-byte blocks and feedbackSize 1 (CFB-8), the block is encrypted for every
			// byte; with feedbackSize 16, once per 16 bytes. A feedbackSize of 0 throws
			// ArithmeticException.
			if (pos == 0) {
				System.arraycopy(register, 0, blockBuffer, 0, blockSize);
				encryptBlock();
				// The register shifts left by feedbackSize straight after encrypting, and the
				// freed tail is refilled byte by byte below; blockBuffer keeps the keystream
				// meanwhile.
				System.arraycopy(register, feedbackSize, register, 0, blockSize - feedbackSize);
			}
			// In CFB the ciphertext is fed back, which is out[i] when encrypting and data[i] when
			// decrypting, so both sides fill the register the same way.
			out[i] = (byte) (data[i] ^ blockBuffer[pos]);
			// The register takes the keystream (OFB) or the ciphertext (CFB).
			register[blockSize - feedbackSize + pos] = mode == MODE_OFB ? blockBuffer[pos] : encrypt ? out[i] : data[i];
		}
		return out;
	}
}
