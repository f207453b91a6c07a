/*
 * Signs, verifies, encrypts and decrypts with the JDK providers, building a fresh Signature or
 * Cipher on every call from the algorithm or transformation string. The key pair given at
 * construction is the default: the public key encrypts and verifies, and the private key decrypts
 * and signs. Every JCA failure is rethrown as HandleException with the original message and cause.
 */
package NorriTor;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.Signature;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A crypto session over the JDK's providers. It signs and verifies with its key pair, and encrypts
 * and decrypts with the key given (a Key, or the raw bytes of a secret key), else with its pair.
 */
class CryptoSession extends CryptoHandle {
    private final KeyPair keys;
    SessionSpec spec;

    CryptoSession(KeyPair keys) {
        this.keys = keys;
    }

    /** Every operation completes when called, so nothing is left pending. */
    void flush() {
    }

    void setSpec(SessionSpec spec) {
        this.spec = spec;
    }

    SessionSpec createSpec(boolean first, boolean second) {
        return new SessionSpec(first, second);
    }

    byte[] encrypt(byte[] data, boolean flag, byte[] iv, Object key, String transformation) throws HandleException {
        // A non-null key argument replaces the pair's public key for this call only.
        return crypt(Cipher.ENCRYPT_MODE, data, iv, key != null ? key : keys.getPublic(), transformation);
    }

    byte[] decrypt(byte[] data, boolean flag, byte[] iv, Object key, String transformation) throws HandleException {
        // A non-null key argument replaces the pair's private key for this call only.
        return crypt(Cipher.DECRYPT_MODE, data, iv, key != null ? key : keys.getPrivate(), transformation);
    }

    byte[] sign(byte[] data, String algorithm, boolean flag, String algorithm2, int mode) throws HandleException {
        try {
            // algorithm is a JCA signature name such as SHA256withRSA.
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(keys.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new HandleException(e.getMessage(), e);
        }
    }

    boolean verify(byte[] data, String algorithm, byte[] signed, boolean flag, String algorithm2, int mode) throws HandleException {
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(keys.getPublic());
            signature.update(data);
            // A signature that simply does not match returns false. Only a badly encoded signature
            // or a setup error throws.
            return signature.verify(signed);
        } catch (GeneralSecurityException e) {
            throw new HandleException(e.getMessage(), e);
        }
    }

    private static byte[] crypt(int mode, byte[] data, byte[] iv, Object key, String transformation) throws HandleException {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // Raw key bytes take their algorithm from the first part of the transformation, so
            // AES/CBC/PKCS5Padding gives an AES key. Any other object is cast to Key, and a failed
            // cast throws ClassCastException, which this catch does not handle.
            Key k = key instanceof byte[] ? new SecretKeySpec((byte[])key, transformation.split("/")[0]) : (Key)key;
            // Without an IV, the provider may generate one when encrypting in a mode that needs
            // it. Decrypting in such a mode without an IV fails and is rethrown as
            // HandleException.
            if (iv != null) {
                cipher.init(mode, k, new IvParameterSpec(iv));
            } else {
                cipher.init(mode, k);
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new HandleException(e.getMessage(), e);
        }
    }
}
