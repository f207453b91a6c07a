/*
 * Round-trips ASN.1 structures through the project's encoders and decoders and checks their error
 * codes and messages. RSA keys come from the JDK generator and are re-encoded by BouncyCastle as
 * bare PKCS#1, so the decoder is tested on both wrappings. The extension tests compare exact DER
 * bytes and reuse one decoder object across failures.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.HexFormat;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.jupiter.api.Test;

/** ASN.1: RSA private keys, the ExtKeyUsage extension and the composite extension. */
class Asn1Test {

	static byte[] hex(String s) {
		// Spaces are only for reading: "3005 0201" and "30050201" give the same bytes.
		return HexFormat.of().parseHex(s.replace(" ", ""));
	}

	@Test
	void rsaKeyDecodesFromPkcs8AndPkcs1() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 1024 bits keeps key generation quick; the decoder reads the same fields at any size.
		generator.initialize(1024);
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
		byte[] pkcs8 = key.getEncoded();
		// Strips the PKCS#8 wrapper, leaving the inner RSA private key structure.
		byte[] pkcs1 = PrivateKeyInfo.getInstance(pkcs8).parsePrivateKey().toASN1Primitive().getEncoded();
		for (byte[] der : new byte[][] { pkcs8, pkcs1 }) {
			// Passes null as the password; both forms must decode to the same eight numbers,
			// compared in this order.
			RsaPrivateKeyDecoder d = new RsaPrivateKeyDecoder(der, null);
			assertEquals(List.of(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrimeP(),
					key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient()),
					List.of(d.modulus, d.publicExponent, d.privateExponent, d.prime1, d.prime2, d.exponent1,
							d.exponent2, d.coefficient));
		}
	}

	@Test
	void rsaKeyRefusesOtherData() {
		// Bytes that are not DER fail with code 280 and the password message, while well-formed
		// DER of the wrong shape fails with the format message instead.
		PgpException e = assertThrows(PgpException.class, () -> new RsaPrivateKeyDecoder("not a key".getBytes(), null));
		assertEquals(280, e.getCode());
		assertEquals("Error decoding key: password was incorrect.", e.getMessage());
		e = assertThrows(PgpException.class, () -> new RsaPrivateKeyDecoder(hex("3005 020100 0400"), null));
		assertEquals("Unknown ASN.1 format for RSA key.", e.getMessage());
	}

	@Test
	void extendedKeyUsageEncodesAndDecodes() {
		ExtendedKeyUsage usage = new ExtendedKeyUsage();
		for (String oid : new String[] { "1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2" }) {
			StringValueRecord purpose = new StringValueRecord();
			purpose.value = oid;
			// Purposes go in through addPurpose as StringValueRecord wrappers holding the dotted
			// OID.
			usage.addPurpose(purpose);
		}
		Asn1Buffer out = new Asn1Buffer();
		usage.encodeValue(out);
		byte[] der = out.getData();
		// Both purposes are encoded in insertion order inside one SEQUENCE.
		assertArrayEquals(hex("3014 0608 2b06010505070301 0608 2b06010505070302"), der);

		ExtendedKeyUsage back = new ExtendedKeyUsage();
		back.decodeValue(new Asn1Buffer(der));
		assertEquals(List.of("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2"),
				back.purposes.stream().map(p -> ((StringValueRecord) p).value).toList());
	}

	@Test
	void extendedKeyUsageRefusesOtherTypes() {
		ExtendedKeyUsage usage = new ExtendedKeyUsage();
		// Adding a bare String skips addPurpose, so encoding meets an element of the wrong type.
		usage.purposes.add("1.3.6.1.5.5.7.3.1");
		assertEquals("Type validation error in ExtKeyUsage.",
				assertThrows(PgpException.class, () -> usage.encodeValue(new Asn1Buffer())).getMessage());
		// a SET instead of the SEQUENCE, and a UTF8String instead of a key purpose
		for (String der : new String[] { "310a 0608 2b06010505070301", "3003 0c0161" }) {
			PgpException e = assertThrows(PgpException.class, () -> new ExtendedKeyUsage().decodeValue(new Asn1Buffer(hex(der))));
			assertEquals(222, e.getCode());
		}
		// This third input fails with code 280, not 222.
		assertEquals(280, assertThrows(PgpException.class,
				() -> new ExtendedKeyUsage().decodeValue(new Asn1Buffer(hex("3080 0000")))).getCode());
	}

	@Test
	void compositeExtensionEncodesAndDecodesItsParts() throws Exception {
		CompositeExtension extension = new CompositeExtension();
		// Encoding fails while the parts have no content.
		assertThrows(DerException.class, () -> extension.encodeTo(new DerWriter()));
		extension.basicPart.content = hex("020105");
		extension.tailPart.content = hex("0909");
		DerWriter out = new DerWriter();
		extension.encodeTo(out);
		byte[] der = out.toByteArray();
		assertArrayEquals(hex("3009 3003020105 04020909"), der);

		CompositeExtension back = new CompositeExtension();
		// decode returns the number of bytes it consumed, here the whole input.
		assertEquals(der.length, back.decode(der, 0));
		assertTrue(back.decoded);
		assertArrayEquals(hex("020105"), back.basicPart.content);
		assertArrayEquals(hex("0909"), back.tailPart.content);
		// without a part, or with its tail part after the extension, the extension is not decoded
		for (String part : new String[] { "3004 04020909", "3005 3003020105", "3000", "3005 3003020105 04020909" }) {
			// back is reused, so each failed decode must set decoded back to false after the
			// earlier success.
			assertEquals(0, back.decode(hex(part), 0));
			assertFalse(back.decoded, part);
		}

		DefaultAlgorithmId id = new DefaultAlgorithmId();
		// Checks only the defaults of a new id.
		assertEquals(List.of(26, 1, false, 3), List.of(id.algorithm, id.parameter, id.flag, id.algorithmType));
	}
}
