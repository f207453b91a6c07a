/*
 * Receives an S/MIME message as a stream and peels its layers in a fixed chain: decryption, then
 * compression, then signature verification, then compression found inside the signed content, then
 * output. processMessage reads the input in 256 KiB chunks and feeds each chunk to the decryptor,
 * or straight to processDecrypted. Each later stage either hands its bytes to a layer helper built
 * with this processor as listener, or passes them on to the next stage. Before each layer's
 * content is passed on, readPart collects that layer's inner MIME headers into the shared headers
 * field. The done and started flags record which layer's headers are already complete.
 */
package NorriTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class SmimeMessageProcessor extends BaseStreamProcessor implements
		MessageProcessorListener {
	/**
	 * When true, layers are also detected from the content types in the headers; otherwise only
	 * decryptionStarted and signed, set by the caller, start a layer.
	 */
	private boolean strictMimeCheck = false;
	/**
	 * Codes 1 to 6 select a hash in initDigest; 0 turns off digesting in writeOutput.
	 */
	private int digestAlgorithm = 0;

	private boolean compressedFlag = false;
	/**
	 * True when the compressed layer sits inside the signed content, in which case it is finished
	 * after the verifier; false when it wraps the signature.
	 */
	private boolean compressedAfterSign = false;
	private boolean lineWrapEnabled = true;

	private boolean decryptionStarted = false;
	private boolean decompressionStarted = false;
	private boolean decryptionDone = false;
	private boolean verificationDone = false;
	private boolean headersWritten = false;
	private boolean autoProcess = true;
	private boolean outputPending = false;
	private boolean encryptionRequired = false;
	private boolean signatureRequired = false;

	private boolean signed = false;

	private byte[] digestValue = new byte[0];
	private String savedHeaders = "";
	private String headers = "";
	private String encryptedHeaders = "";
	private String outputCharset = "";

	private String decryptedContent = "";
	private String outputName = "";
	private String recipientCertName = "";
	private String recipientCertFile = "";
	private String signedContent = "";
	private String signedHeaders = "";
	private String signatureInfo = "";

	private OutputStream output = null;
	private Certificate certificate = null;
	private Vector certificateStore = null;
	private Certificate rolloverCertificate = null;
	private Vector signerCertificates = null;

	private MessageDigestWrapper digest = null;
	private Decryptor decryptor = null;
	private CompressedDataProcessor compressedProcessor = null;
	private SignedDataVerifier signatureVerifier = null;
	/**
	 * Content-transfer-encoding is inspected only on the first chunk that reaches writeOutput.
	 */
	private boolean firstChunk = true;
	private Base64Decoder base64Decoder = null;
	private boolean verifyOption = false;

	private DebugLogger debugLogger = null;
	private ProviderContext providerContext = null;

	SmimeMessageProcessor(ProviderContext providerContext, Object base, OutputStream output) {
		this(providerContext, base, output, false, false, false);

	}

	SmimeMessageProcessor(ProviderContext providerContext, Object base, OutputStream output, boolean strictMimeCheck,
			boolean encryptionRequired, boolean signatureRequired) {
		super(base);
		this.providerContext = providerContext;

		this.output = output;
		this.strictMimeCheck = strictMimeCheck;
		this.encryptionRequired = encryptionRequired;
		this.signatureRequired = signatureRequired;
	}

	public void setCertificate(Certificate cert) {
		certificate = cert;
	}

	public void setRolloverCertificate(Certificate cert) {
		rolloverCertificate = cert;
	}

	public void setDecryptionStarted(boolean val) {
		decryptionStarted = val;
	}

	public String getDecryptedContent() {
		return decryptedContent;
	}

	public String getHeaders() {
		return headers;
	}

	public void setAutoProcess(boolean val) {
		autoProcess = val;
	}

	public void setRecipientCertName(String recipientCertName) {
		this.recipientCertName = recipientCertName;
	}

	public void setRecipientCertFile(String recipientCertFile) {
		this.recipientCertFile = recipientCertFile;
	}

	public String getSignatureInfo() {
		return signatureInfo;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public Certificate getSignerCertificate() {
		return signatureVerifier != null ? signatureVerifier.getSignerCertificate() : null;
	}

	/**
	 * Also pushed into a verifier that already exists, since the verifier only receives the store
	 * when it is constructed.
	 */
	public void setCertificateStore(Vector certificateStore) {
		this.certificateStore = certificateStore;
		if (signatureVerifier != null)

			signatureVerifier.setCertificateStore(certificateStore);
	}

	public Vector getSignerCertificates() {
		return signerCertificates;
	}

	public void processMessage(String headers, InputStream input) {
		this.headers = headers;
		logInput(".input", "==Headers==\r\n" + headers);
		if (decryptionStarted
				|| (strictMimeCheck
						&& this.headers.toLowerCase().indexOf("application/pkcs7-mime") != -1
						&& this.headers.toLowerCase().indexOf("enveloped-data") != -1)) {
			// Copied before headers is cleared so the outer encrypted headers stay available.
			this.encryptedHeaders = this.headers;
			decryptionStarted = true;
			decryptor = new Decryptor(providerContext, this, certificate, recipientCertName, recipientCertFile);
			if (rolloverCertificate != null)
				decryptor.setRolloverCertificate(rolloverCertificate);
			logInput(
					".input",
					"==Decryptor==\r\n   Cert         : "
							+ (certificate == null ? "Null" : ("Issuer("
									+ certificate.getIssuer() + ") SeriNum("
									+ certificate.getSerialNumber() + ") Subject("
									+ certificate.getSubject() + ")"))
							+ "\r\n"
							+ "   RecipientCert: "
							+ recipientCertName
							+ "\r\n"
							+ "   RecipCertFile: "
							+ recipientCertFile
							+ "\r\n"
							+ "   RolloverCert : "
							+ (rolloverCertificate == null ? "Null"
									: ("Issuer(" + rolloverCertificate.getIssuer()
											+ ") SeriNum("
											+ rolloverCertificate.getSerialNumber()
											+ ") Subject("
											+ rolloverCertificate.getSubject() + ")")));
			// Cleared so readPart collects the inner headers that appear at the start of the
			// decrypted stream.
			this.headers = "";
			initDigest();
		} else if (encryptionRequired)
			throw new PgpException(773,
					"Encryption was expected, and an unencrypted message was received.");

		logInput(".input", "\r\n\r\n==Input Content==\r\n");
		int dataLen = 0;
		byte[] data = new byte[256 * 1024];
		try {
			// Stops when read returns 0 or -1.
			while ((dataLen = input.read(data)) > 0) {
				logDebug(".input", data, 0, dataLen);
				logInput(".debug", "\r\n===Read " + dataLen + " bytes===\r\n");
				logDebug(".debug", data, 0, dataLen);

				if (decryptor != null) {

					decryptor.update(data, 0, dataLen);
				} else {

					processDecrypted(data, 0, dataLen);
				}

				reportProgress(0);
			}

			// Finish order matters. Each finish can push final bytes down the chain, so the outer
			// layer finishes first. An outer compressor finishes before the verifier, and an inner
			// compressor finishes after it.
			if (decryptor != null) {
				logInput(".debug", "\r\n===Start decryptor.finish()===\r\n");
				decryptor.finish();
				logInput(".debug", "\r\n===End decryptor.finish()===\r\n");
				decryptedContent = decryptor.getDecryptedContent();

			}
			if (!compressedAfterSign && compressedProcessor != null)
				compressedProcessor.finish();
			if (signatureVerifier != null) {

				signatureVerifier.finish();
				signedContent = signatureVerifier.getSignedContent();
				signerCertificates = signatureVerifier.getSignerCertificates();
				digestValue = signatureVerifier.getDigest();
				signatureInfo = signatureVerifier.getSignatureInfo();
			}
			if (compressedAfterSign && compressedProcessor != null)
				compressedProcessor.finish();
			// A signed message takes its digest from the verifier instead.
			if (!signed)
				finishDigest();

			complete();

			if (output != null)
				try {
					output.flush();
				} catch (IOException e) {
					throw new PgpException(304,
							"Error writing data (" + PgpException.describe(e, true) + ").");
				}
		} catch (IOException e) {
			throw new PgpException(e);
		}
	}

	public void processDecrypted(byte[] data, int offset, int length) {
		if (decryptor != null)
			logDebug(".decrypt", data, offset, length);
		// Until the inner headers are complete, readPart returns the body bytes seen so far, which
		// are empty, and this call returns early. The chunk that completes the headers passes on
		// the bytes after them.
		if (decryptionStarted && !decryptionDone && autoProcess) {
			data = readPart(data, offset, length);
			offset = 0;
			length = data.length;
			if (!decryptionDone)
				return;
		}
		// Compression found here wraps any signature, because no verifier exists yet.
		if (compressedProcessor == null
				&& signatureVerifier == null
				&& headers.toLowerCase().indexOf("application/pkcs7-mime") != -1
				&& headers.toLowerCase().indexOf("compressed-data") != -1) {
			savedHeaders = headers;
			compressedFlag = true;
			compressedAfterSign = false;
			compressedProcessor = new CompressedDataProcessor(this, headers, compressedAfterSign);
			headers = "";
			initDigest();
		}
		if (!compressedAfterSign && compressedProcessor != null)
			compressedProcessor.update(data, offset, length);
		else
			processDecompressed(data, offset, length);
	}

	public void processDecompressed(byte[] data, int offset, int length) {
		if (!compressedAfterSign && compressedProcessor != null)
			logDebug(".decompress", data, offset, length);
		if (compressedFlag && !compressedAfterSign && !decompressionStarted
				&& autoProcess) {
			data = readPart(data, offset, length);
			offset = 0;
			length = data.length;
			if (!decompressionStarted)
				return;
		}
		// The verifier is created at most once; later chunks skip straight to update.
		if (signatureVerifier == null)
			if (signed
					|| (strictMimeCheck
							&& (headers.toLowerCase().indexOf("multipart/signed") != -1 || headers
								.toLowerCase().indexOf("signed-data") != -1))) {
				signedHeaders = headers;
				signed = true;
				signatureVerifier = new SignedDataVerifier(providerContext, this,certificateStore, headers);
				signatureVerifier.setVerifyOption(verifyOption);
				headers = "";
			} else if (signatureRequired)
				throw new PgpException(773,
						"A signature was expected and not provided.");
		if (signatureVerifier != null)
			signatureVerifier.update(data, offset, length);
		else
			processVerified(data, offset, length);
	}

	public void processVerified(byte[] data, int offset, int length) {
		if (signatureVerifier != null)
			logDebug(".verify", data, offset, length);
		if (signed && !verificationDone && autoProcess) {
			data = readPart(data, offset, length);
			offset = 0;
			length = data.length;
			if (!verificationDone)
				return;
		}
		// Compression found after verification lies inside the signed content.
		if (compressedProcessor == null
				&& signatureVerifier != null
				&& headers.toLowerCase().indexOf("application/pkcs7-mime") != -1
				&& headers.toLowerCase().indexOf("compressed-data") != -1) {
			savedHeaders = headers;
			compressedFlag = true;
			compressedAfterSign = true;
			compressedProcessor = new CompressedDataProcessor(this, headers, compressedAfterSign);
			headers = "";
			initDigest();
		}
		if (compressedAfterSign && compressedProcessor != null)
			compressedProcessor.update(data, offset, length);
		else
			writeOutput(data, offset, length);
	}

	public void writeOutput(byte[] data, int offset, int length) {
		if (compressedAfterSign && compressedProcessor != null)
			logDebug(".decompress", data, offset, length);
		if (compressedAfterSign && !decompressionStarted && autoProcess) {
			data = readPart(data, offset, length);
			offset = 0;
			length = data.length;
			if (!decompressionStarted)
				return;
		}
		// The unsigned digest covers the headers, a blank line, and then the body. The body is
		// copied first, so offset becomes 0.
		if (!signed && digestAlgorithm != 0) {
			if (!headersWritten) {
				updateDigest(ArrayUtil.encodeAscii(headers + "\r\n" + "\r\n"));
				headersWritten = true;
			}
			data = ArrayUtil.subArray(data, offset, length);
			offset = 0;
			length = data.length;
			updateDigestRange(data, offset, length);
		}
		// Example: headers containing both content-transfer-encoding and base64 anywhere in the
		// text turn on decoding for this and all later chunks.
		if (firstChunk) {
			// Checked on the first chunk only, in the lowercased headers.
			String lowerHeaders = headers.toLowerCase();
			if (lowerHeaders.indexOf("content-transfer-encoding") != -1
					&& lowerHeaders.indexOf("base64") != -1) {
				base64Decoder = new Base64Decoder();
			}
			firstChunk = false;
		}
		if (base64Decoder != null) {
			data = base64Decoder.decode(data, offset, length);
			offset = 0;
			length = data.length;
		}
		if (outputPending) {
			outputPending = false;
			output = new OutputWriter(outputName, headers,lineWrapEnabled, outputCharset, output,providerContext);
		}
		try {
			output.write(data, offset, length);
		} catch (IOException e) {
			throw new PgpException(304,
					"Error writing data (" + PgpException.describe(e, true) + ").");
		}
	}

	/**
	 * Mapping: 1 sha1, 2 md5 unless disabled in config, 3 sha-224, 4 sha-256, 5 sha-384, 6
	 * sha-512. Any other code leaves the current digest, which may be null, and only resets it.
	 */
	private void initDigest() throws PgpException {
		try {
			if (digestAlgorithm == 2 && !SmimeConfig.md5Disabled) {
				digest = new MessageDigestWrapper("md5");
			}
			if (digestAlgorithm == 1) {
				digest = new MessageDigestWrapper("sha1");
			}
			if (digestAlgorithm == 4) {
				digest = new MessageDigestWrapper("sha-256");
			}
			if (digestAlgorithm == 5) {
				digest = new MessageDigestWrapper("sha-384");
			}
			if (digestAlgorithm == 6) {
				digest = new MessageDigestWrapper("sha-512");
			}
			if (digestAlgorithm == 3) {
				digest = new MessageDigestWrapper("sha-224");
			}
			if (digest != null)
				digest.reset();
		} catch (Exception e) {
			throw new PgpException(220, "Unknown crypto error: "
					+ PgpException.describe(e));
		}
	}

	private void updateDigest(byte[] buf) throws PgpException {
		if (digest != null)
			digest.update(buf);
	}

	private void updateDigestRange(byte[] buf, int offset, int len) throws PgpException {
		if (digest != null)
			digest.update(buf, offset, len);

	}

	private void finishDigest() throws PgpException {
		if (digest != null)
			digestValue = digest.digest();

	}

	/**
	 * isAscii stays true only when every byte is below 0x80. A buffer with high bytes is taken as
	 * UTF-8 only if it round-trips to the same bytes; otherwise it is read as Latin-1.
	 */
	private String decodeText(byte[] buf) {
		// Example: an all-ASCII buffer skips the round-trip test and goes straight to Latin-1
		// decoding.
		boolean isAscii = true;
		for (int i = 0; i < buf.length; i++)
			if ((buf[i] & 0x80) != 0) {
				isAscii = false;
				break;
			}
		if (!isAscii) {
			String str = ArrayUtil.toText(buf);
			if (ArrayUtil.bytesEqual(buf,ArrayUtil.toBytes(str)))
				return str;
		}
		return ArrayUtil.decodeLatin1(buf);
	}

	// Splits the pending headers from the body at the header separator;
	// returns the body bytes once the headers are complete.
	private byte[] readPart(byte[] data, int offset, int len) {
		// Any header text held from earlier chunks is re-encoded in ISO-8859-1 and prepended, so a
		// separator split across chunks is still found.
		ByteStream buffer = new ByteStream();
		buffer.append(ArrayUtil.getBytes(headers, "ISO-8859-1"));
		buffer.append(data, offset, len);
		int headerEnd = buffer.indexOf(SmimeConfig.headerSeparator);
		byte[] remainder = new byte[0];
		// A match at index 0 counts as no match. The body starts four bytes past the match, so the
		// separator is taken as four bytes long.
		if (headerEnd > 0) {
			headers = decodeText(buffer.getRange(0, headerEnd));
			remainder = buffer.bytesFrom(headerEnd + 4);
			// Only the first matching case sets its flag, in chain order: decryption, outer
			// compression, signature, then inner compression.
			if (decryptionStarted && !decryptionDone)
				decryptionDone = true;

			else if (compressedFlag && !compressedAfterSign && !decompressionStarted)
				decompressionStarted = true;

			else if (signed && !verificationDone)
				verificationDone = true;

			else
				decompressionStarted = true;
		} else
			headers = ArrayUtil.decodeLatin1(buffer.getBuffer());
		return remainder;
	}

	private void logInput(String label, String data) {
		if (debugLogger != null && debugLogger.isEnabled()) {
			byte[] b = ArrayUtil.toBytes(data);
			debugLogger.log(label, b, 0, b.length);
		}
	}

	private void logDebug(String label, byte[] b, int offset, int len) {
		if (debugLogger != null && debugLogger.isEnabled())
			debugLogger.log(label, b, offset, len);
	}

	public static boolean isTextual(byte[] buf, int offset, int length)
			throws PgpException {
		boolean textual = true;
		
		// Example: for length 12000, only the first 5000 bytes from offset are checked.
		int count = length < 5000 ? length
				: 5000;
		for (int i = offset; i < offset + count; i++) {
			// Bytes are signed, so any byte of 0x80 or above is negative and fails the lower
			// bound. Only 0x2B to 0x7A, space, CR, LF and tab count as text, so a single '{' makes
			// the result false. A length of 0 returns true.
			if ((buf[i] < (byte) 0x2b || buf[i] > (byte) 0x7a)
					&& buf[i] != (byte) 0x20 && buf[i] != (byte) 0x0d
					&& buf[i] != (byte) 0x0a && buf[i] != (byte) 0x09) {
				textual = false;
				break;
			}
		}
		return textual;
	}
}
