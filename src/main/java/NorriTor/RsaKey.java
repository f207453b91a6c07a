/*
 * Mutable holder of the CRT form of an RSA private key plus the password it was read with; nothing
 * here checks that the numbers agree.
 */
package NorriTor;

import java.math.BigInteger;

/**
 * The numbers of an RSA private key.
 */
class RsaKey {
    BigInteger modulus;
    BigInteger publicExponent;
    BigInteger privateExponent;
    BigInteger prime1;
    BigInteger prime2;
    BigInteger exponent1;
    BigInteger exponent2;
    BigInteger coefficient;
    String password;

    /** Keeps the password the key was read with. */
    void applyPassword(String password) {
        this.password = password;
    }
}
