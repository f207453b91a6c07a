/*
 * Checks TdsCodec by writing protocol messages, tokens and values, comparing the bytes with fixed
 * hex strings, and reading those strings back. h and hex convert between spaced upper-case hex and
 * byte arrays, in wraps bytes in a TdsInputStream, and written runs a lambda on a fresh TdsWriter
 * and returns its output as hex, so every writer check is one comparison. Most calls take the
 * protocol version V and the collation C. typeInfo and valuesOfEachKind are round trips: write,
 * compare the hex, read the same hex, compare again.
 */
package NorriTor;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The TDS codec on messages and tokens laid out as MS-TDS specifies them. */
class TdsCodecTest {

	static final long V = TdsCodec.VERSION_7_4;
	/** Latin1_General_CI_AS with SQL sort id 52: LCID 0x0409, code page 1252. */
	static final String COLL = "09 04 D0 00 34";
	/**
	 * C holds the same five bytes as COLL packed into one long; columnMetadataList asserts that a
	 * collation read from COLL gives this value from toValue.
	 */
	static final Collation C = CollationFactory.fromValue(0x0904D00034L);
	/** ALL_HEADERS holding one transaction descriptor header. */
	static final String HEADERS = "16 00 00 00 12 00 00 00 02 00 08 07 06 05 04 03 02 01 01 00 00 00 ";
	/** ALL_HEADERS holding that header and a trace activity header. */
	static final String TWO_HEADERS = "30" + HEADERS.substring(2) + "1A 00 00 00 03 00 " + "00 ".repeat(20);

	static byte[] h(String hex) {
		return HexFormat.of().parseHex(hex.replace(" ", ""));
	}

	static String hex(byte[] b) {
		return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(b);
	}

	static TdsInputStream in(String hex) {
		return new TdsInputStream(h(hex));
	}

	/**
	 * Byte arrays are printed by content, so a value read back as byte[] compares equal to the
	 * expected one.
	 */
	static String show(Object v) {
		return v instanceof byte[] ? Arrays.toString((byte[]) v) : String.valueOf(v);
	}

	interface Writing {
		void to(TdsWriter w) throws Exception;
	}

	static String written(Writing writing) throws Exception {
		TdsWriter w = new TdsWriter();
		writing.to(w);
		return hex(w.toByteArray());
	}

	@Test
	void packetHeader() throws Exception {
		// The packet length is the 8-byte header plus the 3 payload bytes, 11, written big-endian
		// as 00 0B; spid 51 appears as 0x33.
		byte[] packet = TdsCodec.buildPacket((short) 4, (short) 1, (short) 51, (short) 1, h("AA BB CC"), 3);
		assertEquals("04 01 00 0B 00 33 01 00 AA BB CC", hex(packet));
		TdsPacket p = TdsCodec.parseHeader(packet);
		assertEquals(4, p.header.type);
		assertEquals(1, p.header.status);
		assertEquals(11, p.header.length);
		assertEquals(51, p.header.spid);
		assertEquals(1, p.header.packetId);
		assertEquals("AA BB CC", hex(p.payload));
		// Ten bytes are fewer than the stated length of 11, so parseHeader returns null and waits
		// for more data; two bytes cannot even hold a header, so it throws with code 1.
		assertNull(TdsCodec.parseHeader(Arrays.copyOf(packet, 10)));
		assertEquals(1, assertThrows(TdsException.class, () -> TdsCodec.parseHeader(h("04 01"))).getCode());
	}

	@Test
	void preLogin() throws Exception {
		// The option list ends at FF and the option data follows it; a zero-length instance option
		// reads as an empty string, not null.
		PreLoginRecord r = TdsCodec.readPreLogin(in("00 00 1F 00 06 01 00 25 00 01 02 00 26 00 01 03 00 27 00 04 "
				+ "04 00 2B 00 01 05 00 2C 00 24 FF 0C 00 10 00 00 00 02 00 00 00 12 34 01 " + "11 ".repeat(16)
				+ "22 ".repeat(20)));
		assertEquals(0x0C001000, r.version);
		assertEquals(2, r.encryption);
		assertEquals("", r.instanceName);
		assertEquals(0x1234, r.threadId);
		assertEquals(1, r.mars);
		assertEquals(0x11, r.connectionId[15]);
		assertEquals(0x22, r.activityId[19]);
		TdsException e = assertThrows(TdsException.class, () -> TdsCodec.readPreLogin(in("08 00 06 00 01 FF 00")));
		// An option token the reader does not know aborts with the unknownOption message rather
		// than being skipped.
		assertEquals(TdsMessages.unknownOption((byte) 8), e.getMessage());
		// the answer: VERSION, ENCRYPTION off, INSTOPT "", THREADID empty, MARS
		assertEquals("00 00 1A 00 06 01 00 20 00 01 02 00 21 00 01 03 00 22 00 00 04 00 22 00 01 FF "
				+ "10 00 0F A0 00 00 00 00 01", written(w -> TdsCodec.writePreLoginResponse(w, 0x10000FA0, (short) 0, true)));
	}

	@Test
	void login7WithObfuscatedPassword() throws Exception {
		// The login record is built by hand: nine int fields, then an offset and character count
		// for each string, with the string bytes collected separately in data.
		TdsWriter w = new TdsWriter(), data = new TdsWriter();
		w.writeInt(0);
		w.writeInt(0x74000004);
		w.writeInt(4096);
		w.writeInt(7);
		w.writeInt(1234);
		w.writeInt(0);
		w.writeInt(0xE0);
		w.writeInt(-300);
		w.writeInt(0x0409);
		String[] fields = {"host", "sa", "S3cr3t!x", "demo", "srv", "", "jdbc", "us_english", "gpdb"};
		for (int i = 0; i < fields.length; i++) {
			byte[] b = fields[i].getBytes(UTF_16LE);
			for (int j = 0; i == 2 && j < b.length; j++)
				b[j] = (byte) ((b[j] << 4 | (b[j] & 0xff) >>> 4) ^ 0xA5);
			// Offsets start at 94, the size of the fixed part: 36 bytes of ints, 36 of offset and
			// length pairs, 6 loose bytes, 12 for three more pairs and a final int of 4.
			w.writeShort(94 + data.size());
			w.writeShort(i == 5 ? 0 : b.length / 2);
			data.writeBytes(b);
		}
		w.writeBytes(new byte[6]);
		for (int i = 0; i < 3; i++) {
			w.writeShort(94 + data.size());
			// These three pairs have zero length, which the reader reports as null for
			// changePassword and sspi.
			w.writeShort(0);
		}
		w.writeInt(0);
		w.writeBytes(data.toByteArray());
		Login7Record r = TdsCodec.readLogin7(new TdsInputStream(w.toByteArray()));
		assertEquals(TdsCodec.VERSION_7_4, r.tdsVersion);
		assertEquals(4096, r.packetSize);
		assertEquals(-300, r.clientTimeZone);
		assertEquals("host sa S3cr3t!x demo srv jdbc us_english gpdb", String.join(" ", r.hostName, r.userName,
				r.password, r.appName, r.serverName, r.clientInterfaceName, r.language, r.database));
		assertNull(r.changePassword);
		assertNull(r.sspi);
	}

	@Test
	void sqlBatchWithHeaders() throws Exception {
		TdsWriter w = new TdsWriter();
		w.writeBytes(h(HEADERS));
		w.writeBytes("UPDATE t SET x = N'é'".getBytes(UTF_16LE));
		// After the headers, the rest of the payload is SQL text in UTF-16LE, so a non-ASCII
		// character like é survives.
		SqlBatch b = TdsCodec.readSqlBatch(new TdsInputStream(w.toByteArray()));
		assertEquals(2, b.headers.headerType);
		assertEquals(0x0102030405060708L, b.headers.transactionDescriptor);
		assertEquals(1, b.headers.outstandingRequestCount);
		assertEquals("UPDATE t SET x = N'é'", b.sqlText);
	}

	@Test
	void rpcRequestWithTypedParameters() throws Exception {
		// FF FF in place of a name length means a numeric procedure id follows, so procName stays
		// null and procId is 10; each parameter is a name, status flags, a TYPE_INFO and a value.
		RpcRequest r = TdsCodec.readRpcRequest(in(HEADERS + "FF FF 0A 00 00 00 "
				+ "00 00 E7 40 1F " + COLL + " 02 00 78 00 "
				+ "02 40 00 61 00 00 26 04 04 D6 FF FF FF "
				+ "00 00 26 02 02 FB FF "
				+ "00 00 28 03 DA 40 0B "
				+ "00 00 A5 FF FF FE FF FF FF FF FF FF FF 02 00 00 00 01 02 01 00 00 00 03 00 00 00 00 "
				+ "00 01 A7 64 00 " + COLL + " 04 00 63 61 66 E9 "
				+ "00 00 F3"), V);
		assertEquals(10, r.procId);
		assertNull(r.procName);
		Object[] values = Arrays.stream(r.parameters).map(p -> p.value).toArray();
		assertEquals("[x, -42, -5, 2020-03-15, [1, 2, 3], café, null]",
				Arrays.toString(Arrays.stream(values).map(TdsCodecTest::show).toArray()));
		// A 2-byte integer value is read as a Short, not widened to Integer.
		assertEquals(Short.class, values[2].getClass());
		assertEquals("@a", r.parameters[1].name);
		assertEquals(1, r.parameters[5].statusFlags);
		assertEquals(8000, r.parameters[0].typeInfo.length);
		// The last parameter's type byte yields a null value and no typeInfo.
		assertNull(r.parameters[6].typeInfo);
		// A name length of 4 is counted in characters, followed by the UTF-16LE name; TWO_HEADERS
		// shows the second header is skipped in the same way.
		assertEquals("sp_x", TdsCodec.readRpcRequest(in(HEADERS + "04 00 73 00 70 00 5F 00 78 00 00 00"), V).procName);
		assertEquals("sp_x", TdsCodec.readRpcRequest(in(TWO_HEADERS + "04 00 73 00 70 00 5F 00 78 00 00 00"), V).procName);
	}

	@Test
	void transactionManagerRequest() throws Exception {
		// Request type 7 carries flags, an isolation level and a name ahead of the transaction
		// name read here; type 5 carries only a name, and type 3 is refused.
		TransactionManagerRequest r = TdsCodec.readTransactionManagerRequest(in(HEADERS + "07 00 02 74 00 31 00 01 02 02 74 00 32 00"), V);
		assertEquals(7, r.requestType);
		assertEquals(1, r.flags);
		assertEquals(2, r.isolationLevel);
		assertEquals("t2", r.transactionName);
		assertEquals("t1", TdsCodec.readTransactionManagerRequest(in(HEADERS + "05 00 01 02 74 00 31 00"), V).transactionName);
		assertEquals("t1", TdsCodec.readTransactionManagerRequest(in(TWO_HEADERS + "05 00 01 02 74 00 31 00"), V).transactionName);
		assertEquals(TdsMessages.unknownRequestType((short) 3),
				assertThrows(TdsException.class, () -> TdsCodec.readTransactionManagerRequest(in(HEADERS + "03 00"), V)).getMessage());
	}

	@Test
	void columnMetadataList() throws Exception {
		// A count of 2, then per column a user type, flags, TYPE_INFO and a name whose length is
		// counted in characters.
		ColumnMetadata m = TdsCodec.readColumnMetadata(in("02 00 00 00 00 00 01 00 26 04 02 69 00 64 00 "
				+ "00 00 00 00 09 00 E7 40 1F " + COLL + " 04 6E 00 61 00 6D 00 65 00"), V);
		assertEquals("id", m.columns[0].name);
		assertEquals(1, m.columns[0].flags);
		assertEquals(38, m.columns[0].typeInfo.type);
		assertEquals("name", m.columns[1].name);
		assertEquals(8000, m.columns[1].typeInfo.length);
		assertEquals(0x0904D00034L, m.columns[1].typeInfo.collation.toValue());
	}

	@Test
	void collation() throws Exception {
		// The charset is picked from the collation bytes; the lines below show a different sort
		// id, different locale ids and a flag in the fourth byte each giving another charset.
		Collation c = TdsCodec.readCollation(in(COLL), V);
		assertEquals("windows-1252", c.charset.name());
		assertEquals("café", c.decode(h("63 61 66 E9"), 0, 4));
		assertEquals(COLL, written(w -> TdsCodec.writeCollation(w, V, c)));
		assertEquals("IBM850", TdsCodec.readCollation(in("09 04 D0 00 2A"), V).charset.name());
		assertEquals("windows-1251", TdsCodec.readCollation(in("19 04 D0 00 00"), V).charset.name());
		assertEquals("windows-31j", TdsCodec.readCollation(in("11 04 D0 00 00"), V).charset.name());
		assertEquals("x-mswin-936", TdsCodec.readCollation(in("04 08 D0 00 00"), V).charset.name());
		assertEquals("UTF-8", TdsCodec.readCollation(in("09 04 D0 24 00"), V).charset.name());
		// toValue packs the five bytes in wire order, so 80 04 D0 00 00 gives 0x8004D00000 even
		// for a locale id with no listed charset.
		assertEquals(0x8004D00000L, TdsCodec.readCollation(in("80 04 D0 00 00"), V).toValue());
	}

	/** TYPE_INFO: written as MS-TDS lays it out, and read back to the same bytes. */
	@Test
	void typeInfo() throws Exception {
		// Each row holds the type byte, max length, precision, scale and expected hex; reading
		// that hex and writing it again through writeColumnInfo must reproduce it byte for byte.
		Object[][] rows = {{-91, 0xFFFF, 0, 0, "A5 FF FF"}, {-89, 100, 0, 0, "A7 64 00 " + COLL}, {-83, 4, 0, 0, "AD 04 00"},
				{-81, 5, 0, 0, "AF 05 00 " + COLL}, {-25, 8000, 0, 0, "E7 40 1F " + COLL}, {-17, 10, 0, 0, "EF 0A 00 " + COLL},
				{56, 0, 0, 0, "38"}, {35, 0, 0, 0, "23 FF FF FF 7F " + COLL}, {36, 16, 0, 0, "24 10"}, {38, 4, 0, 0, "26 04"},
				{40, 0, 0, 0, "28"}, {41, 0, 0, 7, "29 07"}, {41, 0, 0, 0, "29 00"}, {42, 0, 0, 3, "2A 03"}, {98, 0, 0, 0, "62 49 1F 00 00"},
				{99, 0, 0, 0, "63 FE FF FF 7F " + COLL}, {104, 1, 0, 0, "68 01"}, {106, 9, 10, 3, "6A 09 0A 03"},
				{108, 17, 40, 2, "6C 11 26 02"}, {109, 8, 0, 0, "6D 08"}, {110, 4, 0, 0, "6E 04"}, {111, 8, 0, 0, "6F 08"}};
		for (Object[] r : rows) {
			String hex = written(w -> TdsCodec.writeTypeInfo(w, V, (byte) (int) r[0], (short) (int) r[1],
					(byte) (int) r[2], (byte) (int) r[3], C));
			assertEquals(r[4], hex);
			TypeInfo t = TdsCodec.readTypeInfo(in(hex), V);
			assertEquals(hex, written(w -> TdsCodec.writeColumnInfo(w, V, t)));
		}
		// For time types the reader derives the length from the scale: time with scale 7 gives 5,
		// date gives 3, and datetime2 with scale 0 gives 6.
		assertEquals(5, TdsCodec.readTypeInfo(in("29 07"), V).length);
		assertEquals(3, TdsCodec.readTypeInfo(in("28"), V).length);
		assertEquals(6, TdsCodec.readTypeInfo(in("2A 00"), V).length);
		// The first two hex digits are the type byte; four zero bytes are appended so the failure
		// comes from the type itself and not from running out of input.
		String[] refused = {"F0 UDTTYPE", "F1 XMLTYPE", "22 IMAGETYPE", "25 VARBINARYTYPE", "27 VARCHARTYPE",
				"2B DATETIMEOFFSETNTYPE", "2D BINARYTYPE", "2F CHARTYPE", "37 DECIMALTYPE", "3F NUMERICTYPE"};
		for (String s : refused) {
			String message = TdsMessages.unsupportedType(s.substring(3));
			assertEquals(message, assertThrows(TdsException.class,
					() -> TdsCodec.readTypeInfo(in(s.substring(0, 2) + " 00 00 00 00"), V)).getMessage());
			assertEquals(message, assertThrows(TdsException.class, () -> written(w -> TdsCodec.writeTypeInfo(w, V,
					h(s.substring(0, 2))[0], (short) 0, (byte) 0, (byte) 0, C))).getMessage());
		}
		assertEquals(TdsMessages.unknownType((byte) 1),
				assertThrows(TdsException.class, () -> TdsCodec.readTypeInfo(in("01"), V)).getMessage());
	}

	/** One ROW value of each kind, as MS-TDS lays it out, and what the readers make of it. */
	@Test
	void valuesOfEachKind() throws Exception {
		LocalDateTime dt2 = LocalDateTime.of(2020, 3, 15, 13, 45, 30, 123456700);
		// Rows are type, size, scale, value and expected hex; for type 106 with scale 2, 123.45
		// becomes 12345 = 0x3039, sent after a length of 5 and a positive sign byte as 01 39 30 00
		// 00, and type 58 for 1900-01-03 01:02 writes 2 days and 62 (0x3E) minutes.
		Object[][] rows = {{38, 4, 0, -42, "04 D6 FF FF FF"}, {38, 2, 0, (short) -5, "02 FB FF"}, {38, 4, 0, null, "00"},
				{38, 8, 0, 1L << 40, "08 00 00 00 00 00 01 00 00"}, {48, 0, 0, 200, "C8"}, {52, 0, 0, (short) -3, "FD FF"},
				{56, 0, 0, -70000, "90 EE FE FF"}, {127, 0, 0, -5L, "FB FF FF FF FF FF FF FF"}, {50, 0, 0, true, "01"},
				{104, 1, 0, true, "01 01"}, {59, 0, 0, 2.5f, "00 00 20 40"}, {62, 0, 0, -2.5, "00 00 00 00 00 00 04 C0"},
				{109, 8, 0, 3.25, "08 00 00 00 00 00 00 0A 40"}, {109, 4, 0, 1.5f, "04 00 00 C0 3F"},
				{106, 5, 2, 123.45, "05 01 39 30 00 00"}, {108, 9, 1, -1.5, "09 00 0F 00 00 00 00 00 00 00"},
				{61, 0, 0, LocalDateTime.of(1900, 1, 2, 0, 0, 1), "01 00 00 00 2C 01 00 00"},
				{58, 0, 0, LocalDateTime.of(1900, 1, 3, 1, 2), "02 00 3E 00"},
				{111, 8, 0, LocalDateTime.of(1899, 12, 31, 23, 59, 59, 997000000), "08 FF FF FF FF FF 81 8B 01"},
				{40, 3, 0, LocalDate.of(2020, 3, 15), "03 DA 40 0B"}, {40, 3, 0, null, "00"},
				{41, 5, 7, dt2.toLocalTime(), "05 87 0F 41 52 73"}, {42, 8, 7, dt2, "08 87 0F 41 52 73 DA 40 0B"},
				{36, 16, 0, UUID.fromString("6F9619FF-8B86-D011-B42D-00C04FC964FF"),
						"10 FF 19 96 6F 86 8B 11 D0 B4 2D 00 C0 4F C9 64 FF"},
				{-25, 8000, 0, "Grüße", "0A 00 47 00 72 00 FC 00 DF 00 65 00"}, {-25, 8000, 0, null, "FF FF"},
				{-17, 10, 0, "ñ", "02 00 F1 00"}, {-89, 100, 0, "café", "04 00 63 61 66 E9"}, {-81, 2, 0, "ab", "02 00 61 62"},
				{-91, 100, 0, new byte[] {1, 2, 3}, "03 00 01 02 03"}, {-83, 2, 0, new byte[] {9, 8}, "02 00 09 08"},
				{-91, 0xFFFF, 0, new byte[] {1, 2, 3}, "03 00 00 00 00 00 00 00 03 00 00 00 01 02 03 00 00 00 00"},
				{-91, 0xFFFF, 0, null, "FF FF FF FF FF FF FF FF"},
				{99, 0x7FFFFFFE, 0, "é", "10 " + "00 ".repeat(24) + "02 00 00 00 E9 00"}, {99, 0x7FFFFFFE, 0, null, "00"},
				{35, 0x7FFFFFFF, 0, "é", "10 " + "00 ".repeat(24) + "01 00 00 00 E9"},
				{-25, 0xFFFF, 0, "ab", "04 00 00 00 00 00 00 00 04 00 00 00 61 00 62 00 00 00 00 00"},
				{-89, 0xFFFF, 0, "é", "01 00 00 00 00 00 00 00 01 00 00 00 E9 00 00 00 00"}, {-89, 0xFFFF, 0, null, "FF ".repeat(7) + "FF"},
				// written, but not read by TdsValueReader
				{60, 0, 0, -1234.5678, "FF FF FF FF B2 9E 43 FF", false}, {122, 0, 0, 12.5, "48 E8 01 00", false},
				{110, 4, 0, 12.5, "04 48 E8 01 00", false}, {31, 0, 0, null, "", false}};
		for (Object[] r : rows) {
			byte type = (byte) (int) r[0];
			int size = (int) r[1];
			short scale = (short) (int) r[2];
			assertEquals(r[4], written(w -> TdsCodec.writeValue(w, V, type, C, size, (short) 0, scale, r[3])));
			// Rows marked with a sixth element are write-only; the others are read back and must
			// match in both printed value and class, so Short against Integer or Float against
			// Double is caught.
			if (r.length == 5) {
				Object read = TdsCodec.readValueOrNull(in((String) r[4]), V, type, C, size, (short) 0, scale);
				assertEquals(show(r[3]), show(read));
				assertEquals(r[3] == null ? null : r[3].getClass(), read == null ? null : read.getClass());
			}
		}
		// writeValue refuses these types with a message starting "Data type ".
		for (int type : new int[] {-16, -15, 34, 37, 39, 43, 45, 47, 55, 63, 98}) {
			TdsException e = assertThrows(TdsException.class,
					() -> TdsCodec.writeValue(new TdsWriter(), V, (byte) type, C, 4, (short) 0, (short) 0, "x"));
			assertTrue(e.getMessage().startsWith("Data type "), e.getMessage());
		}
		// The reader refuses more types than the writer, since 31, 60, 122 and 110 can be written
		// yet not read.
		for (int type : new int[] {31, 60, 122, 110, 98, 47, 39, 45, 37, 55, 34, -15, -16, 43}) {
			TdsException e = assertThrows(TdsException.class,
					() -> TdsCodec.readTypedValue(in("08 00 00 00 00 00 00 00 00"), V, (byte) type, C, 8, (short) 0, (short) 0));
			assertTrue(e.getMessage().endsWith(" is not supported."), e.getMessage());
		}
	}

	@Test
	void tokens() throws Exception {
		assertEquals("AD 10 00 01 74 00 00 04 03 73 00 72 00 76 00 10 00 00 00",
				written(w -> TdsCodec.writeLoginAck(w, V, (byte) 1, "srv", 0x10000000)));
		assertEquals("E3 17 00 01 04 67 00 70 00 64 00 62 00 06 6D 00 61 00 73 00 74 00 65 00 72 00",
				written(w -> TdsCodec.writeEnvChange(w, (byte) 1, "gpdb", "master")));
		assertEquals("E3 08 00 07 05 " + COLL + " 00",
				written(w -> TdsCodec.writeEnvChangeBytes(w, (byte) 7, h(COLL), new byte[0])));
		assertEquals("AB 14 00 45 16 00 00 02 00 02 00 68 00 69 00 01 73 00 00 01 00 00 00", written(w -> TdsCodec
				.writeInfo(w, V, 5701, (byte) 2, (byte) 0, "hi", "s", "", 1)));
		// At VERSION_7_1 the line number takes 2 bytes (07 00), where the writeInfo call above at
		// V takes 4.
		assertEquals("AA 12 00 CF 00 00 00 01 10 02 00 68 00 69 00 01 73 00 00 07 00", written(w -> TdsCodec
				.writeError(w, TdsCodec.VERSION_7_1, 207, (byte) 1, (byte) 16, "hi", "s", "", 7)));
		assertEquals("FD 10 00 C1 00 03 00 00 00 00 00 00 00",
				written(w -> TdsCodec.writeDone(w, V, (short) 0x10, (short) 0xC1, 3)));
		// Without the 0x10 status bit the row count is written as zero even though 3 was passed.
		assertEquals("FD 00 00 C1 00 00 00 00 00 00 00 00 00",
				written(w -> TdsCodec.writeDone(w, V, (short) 0, (short) 0xC1, 3)));
		// At VERSION_7_1 the row count takes 4 bytes instead of the 8 used at V.
		assertEquals("FE 00 00 E0 00 00 00 00 00",
				written(w -> TdsCodec.writeDoneProc(w, TdsCodec.VERSION_7_1, (short) 0, (short) 0xE0, 0)));
		assertEquals("FF 10 00 C5 00 02 00 00 00 00 00 00 00",
				written(w -> TdsCodec.writeDoneInProc(w, V, (short) 0x10, (short) 0xC5, 2)));
		assertEquals("79 00 00 00 00", written(w -> TdsCodec.writeReturnStatus(w, 0)));
		TypeInfo intN = TdsCodec.readTypeInfo(in("26 04"), V);
		assertEquals("AC 02 00 02 40 00 6F 00 01 00 00 00 00 01 00 26 04 04 2A 00 00 00",
				written(w -> TdsCodec.writeReturnValue(w, V, (short) 2, "@o", (byte) 1, 0, (short) 1, intN, 42)));
	}

	@Test
	void columnMetadataEntry() throws Exception {
		String[] table = {"dbo", "t"};
		// An nvarchar entry goes straight from TYPE_INFO to the column name, while the ntext entry
		// below also carries the table name parts between them.
		TypeInfo nvarchar = TdsCodec.readTypeInfo(in("E7 40 1F " + COLL), V);
		assertEquals("00 00 00 00 01 00 E7 40 1F " + COLL + " 02 6E 00 76 00",
				written(w -> TdsCodec.writeColumnMetadataEntry(w, V, table, "nv", 0, nvarchar, (short) 1)));
		TypeInfo ntext = TdsCodec.readTypeInfo(in("63 FE FF FF 7F " + COLL), V);
		String nt = written(w -> TdsCodec.writeColumnMetadataEntry(w, V, table, "nt", 0, ntext, (short) 1));
		assertEquals("00 00 00 00 01 00 63 FE FF FF 7F " + COLL + " 02 03 00 64 00 62 00 6F 00 01 00 74 00 02 6E 00 74 00",
				nt);
		// Prefixing the entry with a column count of 1 shows the reader consumes those table name
		// parts and still finds the name.
		assertEquals("nt", TdsCodec.readColumnMetadata(in("01 00 " + nt), V).columns[0].name);
	}

	@Test
	void tableNamesAndColumnInfo() throws Exception {
		assertEquals("A4 0D 00 02 03 00 64 00 62 00 6F 00 01 00 74 00",
				written(w -> TdsCodec.writeTableNames(w, V, new String[] {"dbo", "t"})));
		// Table names are refused below 7.1 with the unsupportedBelowVersion message.
		assertEquals(TdsMessages.unsupportedBelowVersion("write TABNAME", "<7.1"), assertThrows(TdsException.class,
				() -> TdsCodec.writeTableNames(new TdsWriter(), TdsCodec.VERSION_7_0, new String[0])).getMessage());
		assertEquals("A5 06 00 01 01 00 02 01 04", written(w -> TdsCodec.writeColInfo(w, new byte[] {0, 4})));
	}
}
