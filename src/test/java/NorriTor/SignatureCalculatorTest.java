/*
 * Checks SignatureCalculator against the JDK's javax.xml.crypto implementation. The JDK signs a
 * small document, and the calculator computes the SignatureValue for the same document and key.
 * RSA and HMAC values are deterministic, so the two must match exactly. DSA values are randomised,
 * so the computed value is put into the JDK's Signature element and must validate with the public
 * key. An unsupported method URI is refused with a fixed code and message.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** SignatureCalculator against the JDK's own XML signature. */
class SignatureCalculatorTest {

	/**
	 * One DOM factory serves for signing, unmarshalling and validating.
	 */
	static final XMLSignatureFactory FACTORY = XMLSignatureFactory.getInstance("DOM");

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS and for the a: prefix to
		// resolve.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static Node signatureValue(Document doc) {
		return doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
	}

	/** A document signed by the JDK (enveloped, inclusive C14N) with the method and key. */
	static Document jdkSigned(String method, Key key) throws Exception {
		// The unsorted attributes, the double space and the escaped ampersand make
		// canonicalization matter, because inclusive C14N sorts attributes and rewrites spacing.
		// The empty reference URI with the enveloped transform signs the whole document without
		// its Signature element.
		Document doc = parse("<a:order xmlns:a=\"urn:a\" id=\"7\"><a:item b=\"2\"  a=\"1\">x &amp; y</a:item></a:order>");
		var ref = FACTORY.newReference("", FACTORY.newDigestMethod(DigestMethod.SHA256, null),
				List.of(FACTORY.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		var info = FACTORY.newSignedInfo(
				FACTORY.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				FACTORY.newSignatureMethod(method, null), List.of(ref));
		FACTORY.newXMLSignature(info, null).sign(new DOMSignContext(key, doc.getDocumentElement()));
		return doc;
	}

	static String calculate(Document doc, String method, Key key) throws Exception {
		StringWriter xml = new StringWriter();
		// An identity transform serializes the signed document, Signature element included, and
		// the calculator receives it as a string.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
		ValueHolder value = new ValueHolder();
		new SignatureCalculator().calculateSignatureValue(xml.toString(), CanonicalizationMethod.INCLUSIVE, false, false,
				method, new Certificate(null, key instanceof SecretKeySpec ? null : (java.security.PrivateKey) key),
				new KeyData(key.getEncoded()), value);
		return value.getValue();
	}

	@Test
	void signatureValueEqualsTheJdks() throws Exception {
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		Key hmac = new SecretKeySpec("secret key".getBytes(), "HmacSHA1");
		String[] methods = { SignatureMethod.RSA_SHA256, SignatureMethod.RSA_SHA1, SignatureMethod.HMAC_SHA1 };
		Key[] keys = { rsa.generateKeyPair().getPrivate(), rsa.generateKeyPair().getPrivate(), hmac };
		for (int i = 0; i < methods.length; i++) {
			Document doc = jdkSigned(methods[i], keys[i]);
			// Whitespace is stripped because the JDK may wrap the base64 value across lines, and
			// the method name labels a failing case.
			assertEquals(signatureValue(doc).getTextContent().replaceAll("\\s", ""), calculate(doc, methods[i], keys[i]), methods[i]);
		}
	}

	@Test
	void dsaSignatureValueValidatesWithTheJdk() throws Exception {
		KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA");
		dsa.initialize(1024);
		KeyPair pair = dsa.generateKeyPair();
		Document doc = jdkSigned(SignatureMethod.DSA_SHA1, pair.getPrivate());
		String value = calculate(doc, SignatureMethod.DSA_SHA1, pair.getPrivate());
		// DSA draws a random value for each signature, so two signatures of the same data differ.
		assertNotEquals(signatureValue(doc).getTextContent(), value);
		// The computed value replaces the JDK's own, so the validation below judges only the
		// calculator's result.
		signatureValue(doc).setTextContent(value);
		Node signature = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		DOMValidateContext context = new DOMValidateContext(pair.getPublic(), signature);
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		assertTrue(FACTORY.unmarshalXMLSignature(context).getSignatureValue().validate(context));
	}

	@Test
	void unknownMethodIsRefused() {
		String method = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
		// The method is checked before the null certificate and key are used, so the refusal comes
		// first.
		PgpException e = assertThrows(PgpException.class, () -> new SignatureCalculator().calculateSignatureValue(
				"<SignedInfo/>", "", false, false, method, null, null, new ValueHolder()));
		assertEquals(602, e.getCode());
		assertEquals("Signature algorithm '" + method + "' is not supported.", e.getMessage());
	}
}
