/*
 * Callbacks for the stages of S/MIME processing; each one gets the bytes data[offset] to
 * data[offset + length - 1] of its stage.
 */
package NorriTor;

/**
 * Takes the content of each stage of an S/MIME message: decrypted, decompressed, verified, and
 * the final output.
 */
interface MessageProcessorListener {
	void processDecrypted(byte[] data, int offset, int length);

	void processDecompressed(byte[] data, int offset, int length);

	void processVerified(byte[] data, int offset, int length);

	void writeOutput(byte[] data, int offset, int length);
}
