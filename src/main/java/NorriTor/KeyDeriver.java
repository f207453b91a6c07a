/*
 * Expands a secret into key material of any length with the P_SHA1 chain and returns a slice at a
 * chosen offset; the two-argument form starts at offset 0.
 */
package NorriTor;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives keys from a secret with P_SHA1 (as in TLS 1.0 and WS-SecureConversation):
 * HMAC-SHA1(secret, A(i) + label + seed) for A(1) = HMAC-SHA1(secret, label + seed), A(i+1) = HMAC-SHA1(secret, A(i)).
 */
public class KeyDeriver {

	private final byte[] secret;

	public KeyDeriver(byte[] secret) {
		this.secret = secret;
	}

	public byte[] deriveKey(byte[] label, byte[] seed, int bits) throws ProviderException {
		return deriveKey(label, seed, bits, 0);
	}

	/** The bits/8 bytes of the P_SHA1 output that start at offset. */
	public byte[] deriveKey(byte[] label, byte[] seed, int bits, int offset) throws ProviderException {
		byte[] labelSeed = ByteBuffer.allocate(label.length + seed.length).put(label).put(seed).array();
		// The 20 spare bytes hold the overshoot of the last 20-byte block. For bits 256 and offset
		// 0 the loop runs twice, writing 40 bytes into a 52-byte buffer, and the first 32 bytes
		// are returned.
		ByteBuffer out = ByteBuffer.allocate(offset + bits / 8 + 20);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret, "HmacSHA1"));
			for (byte[] a = mac.doFinal(labelSeed); out.position() < offset + bits / 8; a = mac.doFinal(a)) {
				mac.update(a);
				out.put(mac.doFinal(labelSeed));
			}
		} catch (Exception e) {
			throw new ProviderException("KeyDeriver", CodecUtil.getErrorMessage(e), e);
		}
		return Arrays.copyOfRange(out.array(), offset, offset + bits / 8);
	}
}
