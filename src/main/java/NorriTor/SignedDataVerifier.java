/*
 * Collects a signed message through update and checks it in finish, which must come after the last
 * update. finish picks the form from the headers, splits out the content and the signature, and
 * verifies every signer against its certificate. Only when all signers pass does it record the
 * results and pass the content to the listener. The getters return empty values until finish
 * succeeds.
 */
package NorriTor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * Verifies a signed message, multipart/signed (as the headers say) or a CMS SignedData (DER or
 * base64), and hands the signed content to the listener. Each signer's certificate comes from the
 * message, else from the certificate store.
 */
class SignedDataVerifier {
	/**
	 * Takes the boundary value from the headers, with or without quotes, up to a quote, semicolon
	 * or line end.
	 */
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";\\r\\n]+)", Pattern.CASE_INSENSITIVE);

	private final MessageProcessorListener listener;
	private final String headers;
	private Vector certificateStore;
	private boolean verifyOption;
	/**
	 * Holds every byte passed to update; finish parses all of it at once.
	 */
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private String signedContent = "";
	private final Vector signerCertificates = new Vector();
	private byte[] digest = new byte[0];
	/**
	 * Gets one line per signer, in the order the signers appear.
	 */
	private String signatureInfo = "";

	SignedDataVerifier(ProviderContext context, MessageProcessorListener listener, Vector certificateStore,
			String headers) {
		this.listener = listener;
		this.certificateStore = certificateStore;
		this.headers = headers;
	}

	void setCertificateStore(Vector certificateStore) {
		this.certificateStore = certificateStore;
	}

	void setVerifyOption(boolean verifyOption) {
		this.verifyOption = verifyOption;
	}

	void update(byte[] data, int offset, int length) {
		body.write(data, offset, length);
	}

	void finish() {
		byte[] content;
		try {
			CMSSignedData signed;
			// Without multipart/signed in the headers, or without a boundary, the body is read as
			// a SignedData that carries its content inside.
			Matcher boundary = BOUNDARY.matcher(headers);
			if (headers.toLowerCase().contains("multipart/signed") && boundary.find()) {
				// First part: the signed entity; second part: its signature in base64
				String text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
				String delimiter = "--" + boundary.group(1);
				// start is just past the first delimiter line and end is the CRLF before the next
				// delimiter. The signature text runs from after the blank line that ends the
				// second part's headers to the CRLF before the closing delimiter. ISO-8859-1 maps
				// each byte to one char and back, so the offsets and the signed bytes stay exact.
				int start = text.indexOf(delimiter + "\r\n") + delimiter.length() + 2;
				int end = text.indexOf("\r\n" + delimiter, start);
				int sigStart = text.indexOf("\r\n\r\n", end + 2) + 4;
				int sigEnd = text.indexOf("\r\n" + delimiter, sigStart);
				// A missing mark makes indexOf return -1, so start becomes the delimiter length
				// plus 1 and sigStart becomes 3, both below their limits.
				if (start < delimiter.length() + 2 || end < 0 || sigStart < 4 || sigEnd < 0)
					throw new PgpException(220, "Unknown crypto error: the multipart/signed body is incomplete.");
				content = text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
				signed = new CMSSignedData(new CMSProcessableByteArray(content),
						Base64.getMimeDecoder().decode(text.substring(sigStart, sigEnd)));
			} else {
				signed = new CMSSignedData(Base64Decoder.derOrBase64(body.toByteArray()));
				content = (byte[]) signed.getSignedContent().getContent();
			}
			// Every signer must verify; the first failure throws before any result is kept or the
			// listener is called.
			for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
				Collection<X509CertificateHolder> found = signed.getCertificates().getMatches(signer.getSID());
				// A matching certificate in the message wins; the store is searched only when the
				// message holds none for this signer's ID.
				X509CertificateHolder holder = found.isEmpty() ? fromStore(signer) : found.iterator().next();
				if (holder == null)
					throw new PgpException(220, "Unknown crypto error: the signer's certificate was not found.");
				Certificate cert = new Certificate(new JcaX509CertificateConverter().getCertificate(holder), null);
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert.x509)))
					throw new PgpException(220, "Unknown crypto error: the signature does not match.");
				signerCertificates.add(cert);
				// With several signers this keeps the last signer's digest.
				digest = signer.getContentDigest();
				signatureInfo += "Signer: " + cert.getSubject() + "; Digest: " + signer.getDigestAlgOID() + " "
						+ ArrayUtil.toHexString(digest) + "\r\n";
			}
		} catch (PgpException e) {
			// Rethrown as it is, so the specific messages above are not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new PgpException(220, "Unknown crypto error: " + PgpException.describe(e));
		}
		signedContent = new String(content, StandardCharsets.ISO_8859_1);
		listener.processVerified(content, 0, content.length);
	}

	private X509CertificateHolder fromStore(SignerInformation signer) throws Exception {
		// A null store counts as empty; the first certificate that matches the signer's ID is
		// taken.
		for (int i = 0; certificateStore != null && i < certificateStore.size(); i++) {
			X509CertificateHolder holder = new JcaX509CertificateHolder(((Certificate) certificateStore.get(i)).x509);
			if (signer.getSID().match(holder))
				return holder;
		}
		return null;
	}

	String getSignedContent() {
		return signedContent;
	}

	Vector getSignerCertificates() {
		return signerCertificates;
	}

	Certificate getSignerCertificate() {
		// Returns the first signer, or null before finish succeeds.
		return signerCertificates.isEmpty() ? null : (Certificate) signerCertificates.get(0);
	}

	byte[] getDigest() {
		return digest;
	}

	String getSignatureInfo() {
		return signatureInfo;
	}
}
