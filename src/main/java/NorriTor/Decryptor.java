/*
 * Buffers an encrypted message through update calls, then in finish parses it once and decrypts it
 * with the first of the two certificates that the message has a recipient entry for. The plain
 * bytes go to the listener and are also kept as a string for getDecryptedContent, which stays
 * empty until a finish succeeds.
 */
package NorriTor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/**
 * Decrypts a CMS EnvelopedData (DER or base64) with the key of the certificate, or of the rollover
 * certificate, that it was made for, and hands the content to the listener. The recipient
 * certificate's name and file are only carried.
 */
class Decryptor {
	private final MessageProcessorListener listener;
	private final Certificate certificate;
	private Certificate rolloverCertificate;
	/**
	 * Holds every update until finish, so the whole message sits in memory at once.
	 */
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private String decryptedContent = "";

	Decryptor(ProviderContext context, MessageProcessorListener listener, Certificate certificate,
			String recipientCertName, String recipientCertFile) {
		this.listener = listener;
		this.certificate = certificate;
	}

	void setRolloverCertificate(Certificate cert) {
		rolloverCertificate = cert;
	}

	void update(byte[] data, int offset, int length) {
		body.write(data, offset, length);
	}

	String getDecryptedContent() {
		return decryptedContent;
	}

	void finish() {
		try {
			CMSEnvelopedData enveloped = new CMSEnvelopedData(Base64Decoder.derOrBase64(body.toByteArray()));
			// The main certificate is tried before the rollover one, and a null rollover is
			// skipped.
			for (Certificate cert : new Certificate[] { certificate, rolloverCertificate }) {
				RecipientInformation recipient = cert == null ? null
						: enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(cert.x509));
				if (recipient != null) {
					byte[] content = recipient.getContent(new JceKeyTransEnvelopedRecipient(cert.key));
					// ISO-8859-1 maps each byte to one char, so the string keeps the bytes one for
					// one.
					decryptedContent = new String(content, StandardCharsets.ISO_8859_1);
					listener.processDecrypted(content, 0, content.length);
					return;
				}
			}
			// Reached when neither certificate has a recipient entry in the message.
			throw new PgpException(220, "Unknown crypto error: the message was not encrypted for the certificate.");
		} catch (CMSException e) {
			throw new PgpException(220, "Unknown crypto error: " + PgpException.describe(e));
		}
	}
}
