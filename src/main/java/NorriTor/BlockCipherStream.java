package NorriTor;

class BlockCipherStream extends BlockCipherBase {
    BlockCipherStream(byte[] key, byte[] iv, int mode, int paddingMode) {
        super(iv, 8, 8, mode, paddingMode);
        this.roundKeys = new int[16];
        this.counter = new byte[16];
        this.rounds = 16;
        this.rounds = CipherCore.expandKey(key, this.roundKeys, this.counter);
        this.encryptSupported = true;
        this.decryptSupported = true;
    }

    @Override
    protected void applyKeySchedule() throws Exception {
        CipherCore.transformBlock(this.blockBuffer, this.roundKeys, this.counter, this.rounds);
    }

    private int[] roundKeys;
    private byte[] counter;
    private int rounds;
}
