/*
 * Parses a DER-encoded RSA private key into the modulus, both exponents, both primes, the two CRT
 * exponents and the coefficient, then applies the password. It accepts either a bare key sequence
 * or one wrapped with an algorithm identifier and an octet string. A failure to enter the outer
 * sequence, or to read the eight numbers, is reported as code 280 with the incorrect-password
 * message.
 */
package NorriTor;

import java.math.BigInteger;

class RsaPrivateKeyDecoder extends RsaKey {
    public RsaPrivateKeyDecoder(byte[] encoded, String password) {
        Asn1Buffer reader = new Asn1Buffer(encoded);

        try {
            reader.enterSequence();
            // The first element of the outer sequence is skipped; the key numbers start after it.
            reader.skipElement();
        } catch (Exception e) {
            throw new PgpException(280, "Error decoding key: password was incorrect.");
        }

        byte[] element = reader.readElement();
        // a nested sequence means a wrapped key: skip the algorithm identifier and unwrap the octet string
        if ((reader.lastTag() & 16) == 16) {
            Asn1Buffer algorithmReader = new Asn1Buffer(element);
            algorithmReader.readObjectId();
            algorithmReader.readNull();
            element = reader.readElement();
            // When the next element carries the octet-string bit, its content is parsed as a new
            // sequence, and that sequence's first element is skipped as well.
            if ((reader.lastTag() & 4) == 4) {
                reader = new Asn1Buffer(element);
                reader.enterSequence();
                reader.skipElement();
                element = reader.readElement();
            }
        }

        // The element read last must carry the integer tag bit; otherwise the layout is rejected
        // before any number is built.
        if ((reader.lastTag() & 2) != 2) {
            throw new PgpException(280, "Unknown ASN.1 format for RSA key.");
        } else {
            try {
                // Each number is built with signum 1, so a leading zero byte does no harm and a
                // set high bit never makes the value negative. The numbers are read in the fixed
                // order of the RSA private key sequence.
                this.modulus = new BigInteger(1, element);
                this.publicExponent = new BigInteger(1, reader.readElement());
                this.privateExponent = new BigInteger(1, reader.readElement());
                this.prime1 = new BigInteger(1, reader.readElement());
                this.prime2 = new BigInteger(1, reader.readElement());
                this.exponent1 = new BigInteger(1, reader.readElement());
                this.exponent2 = new BigInteger(1, reader.readElement());
                this.coefficient = new BigInteger(1, reader.readElement());
            } catch (Exception e) {
                throw new PgpException(280, "Error decoding key: password was incorrect.");
            }

            this.applyPassword(password);
        }
    }
}
