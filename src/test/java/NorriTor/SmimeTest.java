/*
 * Builds S/MIME messages with SmimeStreamBuilder and feeds them back through
 * SmimeMessageProcessor, which must return the original text. Two self-signed RSA certificates are
 * made once before all tests. builder sets one signer, one recipient, AES-256 and SHA-256. process
 * decrypts with the recipient's certificate and takes the MIME headers from the builder, so it
 * must run after buildStream for the same message. The tests cover every layering, reuse of a
 * builder, a detached signature whose signer is found only in a store, tampering, refusal of a
 * signed-only message, RC2 key sizes, and part headers split across reads.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HexFormat;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.RC2CBCParameter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SmimeStreamBuilder builds messages and SmimeMessageProcessor takes them back. */
class SmimeTest {
	/**
	 * CRLF line ends and a non-ASCII character check that line breaks and UTF-8 bytes survive
	 * every layer unchanged.
	 */
	static final String TEXT = "Hello, S/MIME.\r\nSecond line: caf\u00e9.\r\n";
	/**
	 * The part header block, closed by its blank line, goes in front of the body when building.
	 */
	static final String TYPE = "Content-Type: text/plain\r\n\r\n";
	static Certificate signer, recipient;

	static Certificate certificate(String cn) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Principal name = new X500Principal("CN=" + cn);
		// Issuer and subject are the same name, so the certificate is self-signed, with serial 10
		// and one day of validity (86400000 ms).
		var holder = new JcaX509v3CertificateBuilder(name, BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L),
				name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
		// Certificate pairs the X.509 certificate with its private key, which both signing and
		// decryption need.
		return new Certificate(new JcaX509CertificateConverter().getCertificate(holder), pair.getPrivate());
	}

	@BeforeAll
	static void keys() throws Exception {
		signer = certificate("Signer");
		recipient = certificate("Recipient");
	}

	static SmimeStreamBuilder builder(boolean multipart) {
		SmimeStreamBuilder b = new SmimeStreamBuilder(null);
		b.setCertificate(signer);
		b.setPrivateKey(signer);
		b.setRecipients(new Vector<>(java.util.List.of(recipient)));
		b.setCipherAlgorithm("aes-cbc-256");
		b.setDigestAlgorithm("sha-256");
		b.setMultipartSigned(multipart);
		return b;
	}

	static SmimeMessageProcessor process(SmimeStreamBuilder b, InputStream message, ByteArrayOutputStream out) {
		SmimeMessageProcessor p = new SmimeMessageProcessor(new ProviderContext(), null, out, true, false, false);
		p.setCertificate(recipient);
		// getMimeHeaders describes the message the builder built last, and the processor writes
		// the recovered body into out.
		p.processMessage(b.getMimeHeaders(), message);
		return p;
	}

	static byte[] text() {
		return TEXT.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void buildsAndProcessesEveryLayering() throws Exception {
		// Each row gives the first three buildStream flags; the third turns signing on, so a
		// signer is expected exactly when it is set. Each row is run with and without ascii output
		// and multipart signing, 24 runs in all.
		boolean[][] layers = { { false, false, true }, { true, false, true }, { true, true, true },
				{ true, false, false }, { false, true, false }, { false, true, true } };
		for (boolean[] l : layers)
			for (boolean ascii : new boolean[] { true, false })
				for (boolean multipart : new boolean[] { true, false }) {
					SmimeStreamBuilder b = builder(multipart);
					InputStream message = b.buildStream(new ByteArrayInputStream(text()), l[0], l[1], l[2], TYPE, ascii, 0);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					SmimeMessageProcessor p = process(b, message, out);
					// The label names the failing combination.
					String what = java.util.Arrays.toString(l) + ascii + multipart;
					assertEquals(TEXT, out.toString(StandardCharsets.UTF_8), what);
					// getSignerCertificate is called only for signed messages, so both sides are
					// null otherwise.
					assertEquals(l[2] ? "CN=Signer" : null, l[2] ? p.getSignerCertificate().getSubject() : null, what);
				}
	}

	@Test
	void aBuilderUsedAgainCarriesNoHeadersOfTheMessageBefore() throws Exception {
		SmimeStreamBuilder b = builder(true);
		// A signed multipart message is built first, and the loop then builds unsigned messages
		// with the same builder.
		b.buildStream(new ByteArrayInputStream(text()), false, false, true, TYPE, true, 0);
		for (boolean encrypt : new boolean[] { true, false }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The headers are read from b after each new build, so any header left from the signed
			// message would break this processing.
			process(b, b.buildStream(new ByteArrayInputStream(text()), encrypt, !encrypt, false, TYPE, true, 0), out);
			assertEquals(TEXT, out.toString(StandardCharsets.UTF_8));
		}
	}

	@Test
	void givesSignerAndDigestOfADetachedSignatureWithTheCertificateInTheStore() throws Exception {
		SmimeStreamBuilder b = builder(true);
		b.setDetached(true);
		// Neither the certificate nor its chain is embedded, so the processor can find the signer
		// only in the store set below, which holds the certificate without its key.
		b.setEmbedCertificates(false);
		b.setEmbedChain(false);
		InputStream message = b.buildStream(new ByteArrayInputStream(text()), false, false, true, TYPE, true, 0);
		SmimeMessageProcessor p = new SmimeMessageProcessor(new ProviderContext(), null, new ByteArrayOutputStream(), true, false, false);
		p.setCertificateStore(new Vector<>(java.util.List.of(new Certificate(signer.x509, null))));
		p.processMessage(b.getMimeHeaders(), message);
		assertEquals("CN=Signer", p.getSignerCertificate().getSubject());
		// The signed content is the part headers followed by the text, so the digest covers TYPE +
		// TEXT.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((TYPE + TEXT).getBytes(StandardCharsets.UTF_8));
		assertTrue(p.getSignatureInfo().contains(HexFormat.of().formatHex(digest)), p.getSignatureInfo());
		// micalg names the digest, and the boundary value begins with the word boundary.
		assertTrue(b.getMimeHeaders().contains("micalg=sha-256; boundary=\"boundary"));
	}

	@Test
	void refusesATamperedBodyAndAnUnencryptedMessageWhenEncryptionIsRequired() throws Exception {
		SmimeStreamBuilder b = builder(true);
		String signed = new String(b.buildStream(new ByteArrayInputStream(text()), false, false, true, TYPE, true, 0)
				.readAllBytes(), StandardCharsets.ISO_8859_1);
		// One changed letter in the body makes the content digest differ from the signed
		// attribute.
		InputStream tampered = new ByteArrayInputStream(signed.replace("Second", "Secomd").getBytes(StandardCharsets.ISO_8859_1));
		PgpException e = assertThrows(PgpException.class, () -> process(b, tampered, new ByteArrayOutputStream()));
		assertTrue(e.getMessage().contains("message-digest attribute value does not match"), e.getMessage());

		// This processor has its fifth flag set, and a message that is only signed is refused with
		// code 773.
		SmimeMessageProcessor p = new SmimeMessageProcessor(new ProviderContext(), null, new ByteArrayOutputStream(), true, true, false);
		assertEquals(773, assertThrows(PgpException.class,
				() -> p.processMessage(b.getMimeHeaders(), new ByteArrayInputStream(signed.getBytes()))).getCode());
	}

	@Test
	void encryptsWithRc2OfTheSizeNamedAndDecodesBase64Content() throws Exception {
		// an OID names no size, so RC2 falls back to 128 bits (parameter version 58); 40 bits is 160
		String[] names = { "1.2.840.113549.3.2", "rc2-cbc-40" };
		int[] versions = { 58, 160 };
		for (int i = 0; i < names.length; i++) {
			SmimeStreamBuilder b = builder(true);
			b.setCipherAlgorithm(names[i]);
			String type = "Content-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n\r\n";
			// The body is base64 text and its header says so, so the processor has to decode it on
			// the way to out.
			byte[] body = ArrayUtil.base64Encode(text(), true);
			// With ascii false and only encryption set, the stream is the raw DER of the enveloped
			// data.
			byte[] der = b.buildStream(new ByteArrayInputStream(body), true, false, false, type, false, 0).readAllBytes();
			// The RC2 parameter version inside the algorithm parameters shows which key size was
			// used.
			var params = RC2CBCParameter.getInstance(new CMSEnvelopedData(der).getContentEncryptionAlgorithm().getParameters());
			assertEquals(versions[i], params.getRC2ParameterVersion().intValue());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			SmimeMessageProcessor p = process(b, new ByteArrayInputStream(der), out);
			assertEquals(TEXT, out.toString(StandardCharsets.UTF_8));
			// getDecryptedContent keeps the MIME entity as it was decrypted, still in base64,
			// while out holds the decoded text.
			assertEquals(type + new String(body, StandardCharsets.ISO_8859_1), p.getDecryptedContent());
		}
	}

	@Test
	void keepsPartHeadersThatArriveOverThreeReads() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SmimeMessageProcessor p = new SmimeMessageProcessor(new ProviderContext(), null, out);
		// Marking decryption as started lets processDecrypted be fed plain MIME directly.
		p.setDecryptionStarted(true);
		// The header name is cut between the first two chunks, and the blank line that ends the
		// headers arrives only with the third.
		for (String s : new String[] { "Content-Type: text/plain\r\nContent-Tr", "ansfer-Encoding: base64\r\n", "\r\nSGVsbG8=" })
			p.processDecrypted(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length());
		// The headers come back joined, without the blank line or a trailing CRLF.
		assertEquals("Content-Type: text/plain\r\nContent-Transfer-Encoding: base64", p.getHeaders());
		assertEquals("Hello", out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void base64CodecDecodesTextWithLineBreaks() {
		// The CRLF in the middle of the base64 is skipped.
		assertEquals("Hello", new String(new Base64Codec().decodeBuffer("SGVs\r\nbG8=")));
	}

	@Test
	void isTextualChecksTheWindowFromTheOffset() {
		// The window of length 2 from offset 2 holds only '{' bytes, so the leading AB plays no
		// part in the result.
		assertFalse(SmimeMessageProcessor.isTextual("AB{{".getBytes(), 2, 2));
	}
}
