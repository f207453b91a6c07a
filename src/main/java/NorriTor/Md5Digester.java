package NorriTor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Md5Digester extends KeyedDigest {
    Md5Digester(byte[] key) throws CryptoException {
        try {
            this.md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }

        this.hashState = prepareKey(this.md5, key);
    }

    public byte[] digest(byte[] data) {
        return computeDigest(this.md5, this.hashState, data);
    }

    byte[] hashState;
    MessageDigest md5;
}
