/*
 * Wraps a CryptoHandle and forwards flush, spec, encrypt, decrypt, sign and verify calls to it as
 * a CryptoSession. For value reads and writes it goes through HandleUtil, turning HandleException
 * into PgpException. position starts with the constructor's value and then follows each value
 * written.
 */
package NorriTor;

class SessionWrapper {
    private CryptoHandle handle = null;
    private int position;

    SessionWrapper(CryptoHandle handle, int position) {
        this.handle = handle;
        this.position = position;
    }

    public int readValue() {
        try {
            // Reads the current value from the handle; position is not consulted.
            return HandleUtil.getValue(this.handle);
        } catch (HandleException e) {
            throw new PgpException(e);
        }
    }

    public void writeValue(int value) {
        try {
            HandleUtil.setValue(this.handle, value);
            // position changes only after setValue succeeds, so a failed write leaves it
            // unchanged.
            this.position = value;
        } catch (HandleException e) {
            throw new PgpException(e);
        }
    }

    /**
     * This cast, like those in the methods below, throws ClassCastException when the handle is not
     * a CryptoSession.
     */
    public void flush() {
        ((CryptoSession)this.handle).flush();
    }

    public void setParameter(SessionSpec spec) throws HandleException {
        ((CryptoSession)this.handle).setSpec(spec);
    }

    public SessionSpec createSpec(boolean first, boolean second) throws HandleException {
        return ((CryptoSession)this.handle).createSpec(first, second);
    }

    public byte[] encryptData(byte[] data, boolean flag, byte[] extra, Object key, String algorithm) throws HandleException {
        return ((CryptoSession)this.handle).encrypt(data, flag, extra, key, algorithm);
    }

    public byte[] decryptData(byte[] data, boolean flag, byte[] extra, Object key, String algorithm) throws HandleException {
        return ((CryptoSession)this.handle).decrypt(data, flag, extra, key, algorithm);
    }

    public byte[] signData(byte[] data, String algorithm, boolean flag, int mode) throws HandleException {
        // The algorithm name fills both algorithm arguments of sign.
        return ((CryptoSession)this.handle).sign(data, algorithm, flag, algorithm, mode);
    }

    public boolean verifyData(byte[] data, String algorithm, byte[] signature, boolean flag, int mode) throws HandleException {
        // As with signing, the algorithm name fills both algorithm arguments of verify.
        return ((CryptoSession)this.handle).verify(data, algorithm, signature, flag, algorithm, mode);
    }
}
