/*
 * Keyed MD5 digest. The constructor obtains an MD5 MessageDigest, turning its absence into
 * CryptoException, and derives the key block once with prepareKey. Every digest call reuses that
 * digest object and key block through computeDigest.
 */
package NorriTor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Md5Digester extends KeyedDigest {
    Md5Digester(byte[] key) throws CryptoException {
        try {
            this.md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }

        this.keyBlock = prepareKey(this.md, key);
    }

    public byte[] digest(byte[] data) {
        return computeDigest(this.md, this.keyBlock, data);
    }
}
