/*
 * Cipher whose constructor expands the key through CipherCore into 16 int masks and 16 rotate
 * bytes. Each encryptBlock call hands the shared blockBuffer and those tables, with the round
 * count, to CipherCore.
 */
package NorriTor;

class BlockCipherStream extends BlockCipherBase {
    BlockCipherStream(byte[] key, byte[] iv, int mode, int paddingMode) {
        super(iv, 8, 8, mode, paddingMode);
        this.maskKeys = new int[16];
        this.rotateKeys = new byte[16];
        this.rounds = 16;
        // The round count actually used is whatever expandKey returns after it fills both tables.
        this.rounds = CipherCore.expandKey(key, this.maskKeys, this.rotateKeys);
        this.encryptSupported = true;
        this.decryptSupported = true;
    }

    @Override
    protected void encryptBlock() throws Exception {
        CipherCore.encryptBlock(this.blockBuffer, this.maskKeys, this.rotateKeys, this.rounds);
    }

    private int[] maskKeys;
    private byte[] rotateKeys;
    private int rounds;
}
