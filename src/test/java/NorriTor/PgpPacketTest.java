/*
 * Exercises PgpPacket's encoders and readers on hand-built bytes. toString names packets and
 * subpackets, and writeLength and decodeLength round-trip each length form. writeMpi,
 * copyTrimmedMpi and readTimestamp work on a packet filled by appendBytes. The helpers load hex
 * into a packet and print a ByteStream's buffer as hex.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** PgpPacket: description, length forms, MPIs and timestamps. */
class PgpPacketTest {

	static PgpPacket loaded(String hex) {
		PgpPacket p = new PgpPacket();
		byte[] b = HexFormat.of().parseHex(hex);
		p.appendBytes(b, b.length);
		return p;
	}

	static String hex(ByteStream out) {
		return HexFormat.of().formatHex(out.getBuffer());
	}

	@Test
	void describesPacketsAndSubpacketsByName() {
		PgpPacket user = new PgpPacket();
		user.setTag(13);
		// The ID is 21 characters long, which is what the len field reports.
		user.appendBytes("Alice <a@example.org>".getBytes(), 21);
		assertEquals("packet tag:\t13,\tUser ID,\tlen: 21", user.toString());

		PgpPacket created = new PgpPacket();
		// setHeader takes the subpacket type and the critical flag.
		created.setHeader(2, true);
		Vector<PgpPacket> subpackets = new Vector<>();
		subpackets.add(created);
		ByteStream out = new ByteStream();
		PgpPacket.writeSubpackets("hashed", subpackets, out);
		assertEquals("\r\n\thashed: \r\n\t\tsubpacket type:\t2,\tcritical:\tTrue,\tSignature Creation Time,\tlen: 0",
				out.asString());
	}

	@Test
	void writesAndDecodesLengths() {
		int[] values = { 100, 1000, 10000 };
		// 1000 takes two bytes: (0xc3 - 192) * 256 + 0x28 + 192 = 3 * 256 + 40 + 192. 10000 needs
		// the 0xff marker followed by four bytes, 0x2710.
		String[] forms = { "64", "c328", "ff00002710" };
		for (int i = 0; i < values.length; i++) {
			ByteStream out = new ByteStream();
			PgpPacket.writeLength(out, values[i], false);
			assertEquals(forms[i], hex(out));
			assertEquals(values[i], PgpPacket.decodeLength(out.getBuffer(), true, false));
			// With the last flag set, decodeLength gives the number of length bytes after the
			// first one: 0, 1 and 4 here.
			assertEquals(out.length() - 1, PgpPacket.decodeLength(out.getBuffer(), true, true));
		}
		ByteStream partial = new ByteStream();
		PgpPacket.writeLength(partial, 200000, true);
		// A partial length is a power of two: 131072 = 2^17 is the largest one not above 200000.
		assertEquals(131072, PgpPacket.decodeLength(partial.getBuffer(), true, false));
		// the other form: the low two bits of the header give the width of the length
		assertEquals(256, PgpPacket.decodeLength(HexFormat.of().parseHex("890100"), false, false));
	}

	@Test
	void writesAndReadsMpisAndTimestamps() {
		ByteStream out = new ByteStream();
		PgpPacket.writeMpi(out, new byte[] { 0, 5 }, 2);
		// Five is 101 in binary, so the bit count is 3, followed by the value with its leading
		// zero byte dropped.
		assertEquals("000305", hex(out));

		// The bytes are a 16-bit MPI, 00 05, followed by the four-byte timestamp 0x80000000.
		PgpPacket p = loaded("0010000580000000");
		ByteStream mpi = new ByteStream();
		p.copyTrimmedMpi(mpi);
		assertEquals("05", hex(mpi));
		// 2^31 seconds is 2038-01-19T03:14:08Z
		assertEquals(0x80000000L * 1000, p.readTimestamp());
		// By now all eight bytes are consumed, so reading one more fails with code 105.
		PgpException e = assertThrows(PgpException.class, () -> p.readScalar(1));
		assertEquals(105, e.getCode());
	}
}
