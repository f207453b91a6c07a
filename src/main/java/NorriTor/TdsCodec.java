/*
 * Encodes and decodes the TDS wire format for the server side of a connection. parseHeader and
 * buildPacket split and frame packets around the 8-byte header; the read methods turn client
 * messages (pre-login, login, SQL batch, RPC and transaction-manager requests) into record
 * objects; the write methods append response tokens to a TdsWriter. Most variable-size tokens are
 * first built in a scratch TdsWriter so that their byte count can be written before the body.
 * Column types go through four switches on the type byte (writeTypeInfo, readTypeInfo,
 * writeTypedValue, readTypedValue), which must agree on what each type carries. The version
 * decides the width of row counts, line numbers and user types, and most failures come back as
 * TdsException.
 */
package NorriTor;

import java.io.IOException;
import java.util.Vector;

public class TdsCodec {
    /**
     * Every packet begins with this fixed 8-byte header: type, status, a big-endian total length,
     * a big-endian spid, a packet id and a window byte. parseHeader subtracts it from the declared
     * length to size the payload, and buildPacket adds it to the data size, so the length on the
     * wire always counts the header as well.
     */
    public static final short HEADER_LENGTH = 8;
    /**
     * The version constants are compared as plain numbers, not as major and minor parts, so only
     * their numeric order matters: 0x70 < 0x71 < VERSION_8_0 (0x01000071) < VERSION_7_2
     * (0x02000972) < the two 7.3 values < VERSION_7_4. A test such as version >= VERSION_7_2 is
     * therefore true for 7.2, 7.3A, 7.3B and 7.4 and false for 7.0, 7.1 and VERSION_8_0.
     */
    public static final long VERSION_7_0 = 0x70;
    public static final long VERSION_7_1 = 0x71;
    public static final long VERSION_8_0 = 0x01000071;
    public static final long VERSION_7_2 = 0x02000972;
    public static final long VERSION_7_3A = 0x03000A73;
    public static final long VERSION_7_3B = 0x03000B73;
    public static final long VERSION_7_4 = 0x04000074;
    /**
     * The _TOKEN bytes open the tokens written below. writeInfo, writeError, writeEnvChange,
     * writeEnvChangeBytes, writeLoginAck and writeTableNames follow theirs with a two-byte body
     * length. The DONE family, RETURNSTATUS and RETURNVALUE have no length field, so their bodies
     * must match the layout exactly.
     */
    public static final byte ALTMETADATA_TOKEN = (byte) 0x88;
    public static final byte ALTROW_TOKEN = (byte) 0xD3;
    public static final byte PASSWORD_XOR_KEY = (byte) 0xA5;
    public static final byte COLMETADATA_TOKEN = (byte) 0x81;
    public static final byte DONE_TOKEN = (byte) 0xFD;
    public static final byte DONEINPROC_TOKEN = (byte) 0xFF;
    public static final byte DONEPROC_TOKEN = (byte) 0xFE;
    public static final byte ENVCHANGE_TOKEN = (byte) 0xE3;
    public static final byte ERROR_TOKEN = (byte) 0xAA;
    public static final byte FEATUREEXTACK_TOKEN = (byte) 0xAE;
    public static final byte INFO_TOKEN = (byte) 0xAB;
    public static final byte LOGINACK_TOKEN = (byte) 0xAD;
    public static final byte NBCROW_TOKEN = (byte) 0xD2;
    public static final byte OFFSET_TOKEN = (byte) 0x78;
    public static final byte ORDER_TOKEN = (byte) 0xA9;
    public static final byte RETURNSTATUS_TOKEN = (byte) 0x79;
    public static final byte RETURNVALUE_TOKEN = (byte) 0xAC;
    public static final byte ROW_TOKEN = (byte) 0xD1;
    public static final byte SESSIONSTATE_TOKEN = (byte) 0xE4;
    public static final byte SSPI_TOKEN = (byte) 0xED;
    public static final byte TABNAME_TOKEN = (byte) 0xA4;
    /**
     * Several VALUE_ constants share a value (VALUE_1_A, VALUE_1_B and VALUE_1_C are all 1;
     * VALUE_0_A, VALUE_0_B and VALUE_0_C are all 0), so they cannot be told apart by value and
     * must be chosen by name. readRpcRequest uses VALUE_0_B and VALUE_1_D as the array indexes 0
     * and 1.
     */
    public static final byte VALUE_1_A = (byte) 0x01;
    public static final byte VALUE_0_A = (byte) 0x00;
    public static final byte VALUE_1_B = (byte) 0x01;
    public static final byte VALUE_1_C = (byte) 0x01;
    public static final byte VALUE_2_A = (byte) 0x02;
    public static final byte VALUE_3_A = (byte) 0x03;
    public static final byte VALUE_4_A = (byte) 0x04;
    public static final byte VALUE_5_A = (byte) 0x05;
    public static final byte VALUE_6_A = (byte) 0x06;
    public static final byte VALUE_7_A = (byte) 0x07;
    public static final byte VALUE_8_A = (byte) 0x08;
    public static final byte VALUE_9_A = (byte) 0x09;
    public static final byte VALUE_10_A = (byte) 0x0A;
    public static final byte VALUE_11_A = (byte) 0x0B;
    public static final byte VALUE_12_A = (byte) 0x0C;
    public static final byte VALUE_13_A = (byte) 0x0D;
    public static final byte VALUE_15_A = (byte) 0x0F;
    public static final byte VALUE_16_A = (byte) 0x10;
    public static final byte VALUE_17_A = (byte) 0x11;
    public static final byte VALUE_18_A = (byte) 0x12;
    public static final byte VALUE_19_A = (byte) 0x13;
    public static final byte VALUE_20_A = (byte) 0x14;
    public static final byte VALUE_0_B = (byte) 0x00;
    public static final byte VALUE_1_D = (byte) 0x01;
    public static final byte VALUE_2_B = (byte) 0x02;
    public static final byte VALUE_3_B = (byte) 0x03;
    public static final byte VALUE_4_B = (byte) 0x04;
    public static final byte VALUE_5_B = (byte) 0x05;
    public static final byte VALUE_6_B = (byte) 0x06;
    public static final byte VALUE_7_B = (byte) 0x07;
    /**
     * VALUE_M1 is -1, the byte 0xFF; the VALUE_BYTES arrays below are filled with it.
     */
    public static final byte VALUE_M1 = (byte) -1;
    public static final byte VALUE_0_C = (byte) 0x00;
    public static final byte VALUE_1_E = (byte) 0x01;
    public static final byte VALUE_2_C = (byte) 0x02;
    public static final byte VALUE_3_C = (byte) 0x03;
    public static final short VALUE_S1_A = (short) 0x00;
    public static final short VALUE_S1_B = (short) 0x01;
    public static final short VALUE_S1_C = (short) 0x02;
    public static final short VALUE_S1_D = (short) 0x03;
    public static final short VALUE_S1_E = (short) 0x04;
    public static final short VALUE_S1_F = (short) 0x06;
    public static final short VALUE_S1_G = (short) 0x07;
    public static final short VALUE_S1_H = (short) 0x0E;
    public static final short VALUE_S1_I = (short) 0x10;
    public static final short VALUE_S1_J = (short) 0x11;
    public static final short VALUE_S1_K = (short) 0x12;
    public static final short VALUE_S2_A = (short) 0x00;
    public static final short VALUE_S2_B = (short) 0x01;
    public static final short VALUE_S2_C = (short) 0x02;
    public static final short VALUE_S2_D = (short) 0x08;
    public static final short VALUE_S2_E = (short) 0x10;
    public static final byte VALUE_0_D = (byte) 0x00;
    public static final byte VALUE_1_F = (byte) 0x01;
    public static final byte VALUE_0_E = (byte) 0x00;
    public static final byte VALUE_1_G = (byte) 0x01;
    public static final byte VALUE_0_F = (byte) 0x00;
    public static final byte VALUE_1_H = (byte) 0x01;
    public static final byte VALUE_2_D = (byte) 0x02;
    public static final byte VALUE_0_G = (byte) 0x00;
    public static final byte VALUE_1_I = (byte) 0x01;
    public static final byte VALUE_0_H = (byte) 0x00;
    public static final byte VALUE_1_J = (byte) 0x01;
    public static final byte VALUE_0_I = (byte) 0x00;
    public static final byte VALUE_1_K = (byte) 0x01;
    public static final byte VALUE_0_J = (byte) 0x00;
    public static final byte VALUE_1_L = (byte) 0x01;
    public static final byte VALUE_0_K = (byte) 0x00;
    public static final byte VALUE_1_M = (byte) 0x01;
    public static final byte VALUE_0_L = (byte) 0x00;
    public static final byte VALUE_1_N = (byte) 0x01;
    public static final byte VALUE_0_M = (byte) 0x00;
    public static final byte VALUE_1_O = (byte) 0x01;
    public static final byte VALUE_2_E = (byte) 0x02;
    public static final byte VALUE_3_D = (byte) 0x03;
    public static final byte VALUE_0_N = (byte) 0x00;
    public static final byte VALUE_1_P = (byte) 0x01;
    public static final byte VALUE_0_O = (byte) 0x00;
    public static final byte VALUE_1_Q = (byte) 0x01;
    public static final byte VALUE_0_P = (byte) 0x00;
    public static final byte VALUE_1_R = (byte) 0x01;
    public static final byte VALUE_0_Q = (byte) 0x00;
    public static final byte VALUE_1_S = (byte) 0x01;
    public static final byte VALUE_0_R = (byte) 0x00;
    public static final byte VALUE_1_T = (byte) 0x01;
    public static final byte VALUE_0_S = (byte) 0x00;
    public static final byte VALUE_1_U = (byte) 0x01;
    /**
     * DONE status bits, ORed together into the status passed to writeDone and its siblings.
     * Example: DONE_MORE | DONE_COUNT is 0x11. writeDone tests DONE_COUNT to decide whether the
     * row count is kept.
     */
    public static final short DONE_MORE = (short) 0x01;
    public static final short DONE_ERROR = (short) 0x02;
    public static final short DONE_INXACT = (short) 0x04;
    public static final short DONE_COUNT = (short) 0x10;
    public static final short DONE_ATTN = (short) 0x20;
    public static final short DONE_SRVERROR = (short) 0x0100;
    public static final byte VALUE_0_U = (byte) 0x00;
    public static final byte VALUE_11_B = (byte) 0x0B;
    public static final byte VALUE_12_B = (byte) 0x0C;
    public static final byte VALUE_13_B = (byte) 0x0D;
    public static final byte VALUE_14_A = (byte) 0x0E;
    public static final byte VALUE_15_B = (byte) 0x0F;
    public static final byte VALUE_16_B = (byte) 0x10;
    public static final byte VALUE_17_B = (byte) 0x11;
    public static final byte VALUE_18_B = (byte) 0x12;
    public static final byte VALUE_20_B = (byte) 0x14;
    public static final byte VALUE_21_A = (byte) 0x15;
    /**
     * The type ids. The switches below use their signed decimal byte values: BIGVARBINARYTYPE 0xA5
     * appears as case -91, BIGVARCHARTYPE 0xA7 as -89, NVARCHARTYPE 0xE7 as -25, and ids under
     * 0x80, such as INT4TYPE 0x38, as their plain value 56. A new type has to be added to
     * writeTypeInfo, readTypeInfo, writeTypedValue and readTypedValue together, or the type info
     * and the value will fall out of step.
     */
    public static final byte NULLTYPE = (byte) 0x1F;
    public static final byte INT1TYPE = (byte) 0x30;
    public static final byte BITTYPE = (byte) 0x32;
    public static final byte INT2TYPE = (byte) 0x34;
    public static final byte INT4TYPE = (byte) 0x38;
    public static final byte DATETIM4TYPE = (byte) 0x3A;
    public static final byte FLT4TYPE = (byte) 0x3B;
    public static final byte MONEYTYPE = (byte) 0x3C;
    public static final byte DATETIMETYPE = (byte) 0x3D;
    public static final byte FLT8TYPE = (byte) 0x3E;
    public static final byte MONEY4TYPE = (byte) 0x7A;
    public static final byte INT8TYPE = (byte) 0x7F;
    public static final byte GUIDTYPE = (byte) 0x24;
    public static final byte INTNTYPE = (byte) 0x26;
    public static final byte DECIMALTYPE = (byte) 0x37;
    public static final byte NUMERICTYPE = (byte) 0x3F;
    public static final byte BITNTYPE = (byte) 0x68;
    public static final byte DECIMALNTYPE = (byte) 0x6A;
    public static final byte NUMERICNTYPE = (byte) 0x6C;
    public static final byte FLTNTYPE = (byte) 0x6D;
    public static final byte MONEYNTYPE = (byte) 0x6E;
    public static final byte DATETIMNTYPE = (byte) 0x6F;
    public static final byte DATENTYPE = (byte) 0x28;
    public static final byte TIMENTYPE = (byte) 0x29;
    public static final byte DATETIME2NTYPE = (byte) 0x2A;
    public static final byte DATETIMEOFFSETNTYPE = (byte) 0x2B;
    public static final byte CHARTYPE = (byte) 0x2F;
    public static final byte VARCHARTYPE = (byte) 0x27;
    public static final byte BINARYTYPE = (byte) 0x2D;
    public static final byte VARBINARYTYPE = (byte) 0x25;
    public static final byte BIGVARBINARYTYPE = (byte) 0xA5;
    public static final byte BIGVARCHARTYPE = (byte) 0xA7;
    public static final byte BIGBINARYTYPE = (byte) 0xAD;
    public static final byte BIGCHARTYPE = (byte) 0xAF;
    public static final byte NVARCHARTYPE = (byte) 0xE7;
    public static final byte NCHARTYPE = (byte) 0xEF;
    public static final byte XMLTYPE = (byte) 0xF1;
    public static final byte UDTTYPE = (byte) 0xF0;
    public static final byte TEXTTYPE = (byte) 0x23;
    public static final byte IMAGETYPE = (byte) 0x22;
    public static final byte NTEXTTYPE = (byte) 0x63;
    public static final byte SSVARIANTTYPE = (byte) 0x62;
    public static final short VALUE_S1_R = (short) 0x0001;
    public static final short VALUE_S1_S = (short) 0x0002;
    public static final short VALUE_S1_T = (short) 0x0004;
    public static final short VALUE_S1_U = (short) 0x0008;
    public static final short VALUE_S1_V = (short) 0x0010;
    public static final short VALUE_S1_W = (short) 0x0020;
    public static final short VALUE_S1_X = (short) 0x00C0;
    public static final short VALUE_S1_Y = (short) 0x0100;
    public static final byte VALUE_4_C = (byte) 0x04;
    public static final byte VALUE_8_B = (byte) 0x08;
    public static final byte VALUE_16_C = (byte) 0x10;
    public static final byte VALUE_32_A = (byte) 0x20;
    /**
     * All-0xFF byte arrays. VALUE_BYTES_2B is the two-byte marker that readRpcRequest compares a
     * request's first two bytes against.
     */
    public static final byte[] VALUE_BYTES_2 = new byte[]{VALUE_M1, VALUE_M1};
    public static final byte[] VALUE_BYTES_4 = new byte[]{VALUE_M1, VALUE_M1, VALUE_M1, VALUE_M1};
    public static final byte VALUE_0_V = (byte) 0x00;
    public static final int VALUE_0_W = 0x00000000;
    public static final byte[] VALUE_BYTES_8 = new byte[]{VALUE_M1, VALUE_M1, VALUE_M1, VALUE_M1, VALUE_M1, VALUE_M1,
            VALUE_M1, VALUE_M1};
    public static final byte[] VALUE_BYTES_2B = new byte[]{VALUE_M1, VALUE_M1};
    public static final short VALUE_S1_Z = (short) 0x0001;
    public static final short VALUE_S1_AA = (short) 0x0002;
    public static final short VALUE_S1_AB = (short) 0x0003;
    public static final short VALUE_S1_AC = (short) 0x0004;
    public static final short VALUE_S1_AD = (short) 0x0005;
    public static final short VALUE_S1_AE = (short) 0x0006;
    public static final short VALUE_S1_AF = (short) 0x0007;
    public static final short VALUE_S1_AG = (short) 0x0008;
    public static final short VALUE_S1_AH = (short) 0x0009;
    public static final short VALUE_S1_AI = (short) 0x000A;
    public static final short VALUE_S1_AJ = (short) 0x000B;
    public static final short VALUE_S1_AK = (short) 0x000C;
    public static final short VALUE_S1_AL = (short) 0x000D;
    public static final short VALUE_S1_AM = (short) 0x000E;
    public static final short VALUE_S1_AN = (short) 0x000F;
    public static final int VALUE_1_X = 0x00000001;
    public static final int VALUE_2_G = 0x00000002;
    public static final int VALUE_3_F = 0x00000003;
    public static final short VALUE_S1_AO = (short) 0x0001;
    public static final short VALUE_S1_AP = (short) 0x0002;
    public static final short VALUE_S1_AQ = (short) 0x0004;
    public static final short VALUE_S1_AR = (short) 0x0001;
    public static final short VALUE_S1_AS = (short) 0x0002;
    /**
     * Byte lengths of a value by scale, indexed by scale 0 to 7 and read by lookupTypeLength. Each
     * DATETIME2 length is the time length plus 3, the fixed date length that readTypeInfo gives
     * DATENTYPE, and each DATETIMEOFFSET length adds 2 more. At scale 7 the three tables give 5, 8
     * and 10.
     */
    public static final byte[] TIME_SCALE_LENGTHS = new byte[]{3, 3, 3, 4, 4, 5, 5, 5};
    public static final byte[] DATETIME2_SCALE_LENGTHS = new byte[]{6, 6, 6, 7, 7, 8, 8, 8};
    public static final byte[] DATETIMEOFFSET_SCALE_LENGTHS = new byte[]{8, 8, 8, 9, 9, 10, 10, 10};
    public static final int VALUE_1_Y = 0x00000001;
    public static final int VALUE_2_H = 0x00000002;
    public static final int VALUE_3_G = 0x00000003;
    public static final int VALUE_4_D = 0x00000004;
    public static final int VALUE_5_C = 0x00000005;
    public static final int VALUE_6_D = 0x00000006;
    public static final int VALUE_7_C = 0x00000007;
    public static final int VALUE_8_C = 0x00000008;
    public static final int VALUE_9_B = 0x00000009;
    public static final int VALUE_10_B = 0x0000000A;
    public static final int VALUE_11_C = 0x0000000B;
    public static final int VALUE_12_C = 0x0000000C;
    public static final int VALUE_13_C = 0x0000000D;
    public static final int VALUE_14_B = 0x0000000E;
    public static final int VALUE_15_C = 0x0000000F;
    public static final int VALUE_0_X = 0x00000000;
    public static final int VALUE_1_Z = 0x00000001;
    public static final int VALUE_5_D = 0x00000005;
    public static final int VALUE_6_C = 0x00000006;
    public static final int VALUE_7_D = 0x00000007;
    public static final int VALUE_8_D = 0x00000008;
    public static final int VALUE_9_C = 0x00000009;
    /**
     * From version 7.3A on, readRpcParameter peeks for this byte after a parameter's status flags
     * to tell a TVP apart from an ordinary typed parameter.
     */
    public static final byte TVPTYPE = (byte) 0xF3;

    /**
     * Splits one raw packet into header and payload. The six header fields are read in wire order,
     * with length and spid big-endian. If the declared length is larger than the array, the packet
     * has not fully arrived and null is returned, so the caller can wait for more bytes. Otherwise
     * the payload is exactly length - 8 bytes, and any bytes after it in the array, such as the
     * start of the next packet, are left out. Example: 0x00 0x20 in bytes 2 and 3 give length 32
     * and a 24-byte payload. Any read failure becomes TdsException code 1.
     */
    public static TdsPacket parseHeader(byte[] bytes) throws TdsException {
        TdsInputStream reader = new TdsInputStream(bytes);
        try {
            short type = (short) reader.readByte();
            short status = (short) reader.readByte();
            int length = reader.readShortBE();
            int spid = reader.readShortBE();
            short packetId = (short) reader.readByte();
            byte window = (byte) reader.readByte();
            // Compared against the whole array because the declared length counts the 8 header
            // bytes too.
            if (length > bytes.length)
                return null;
            TdsPacketHeader header = new TdsPacketHeader();
            header.type = type;
            header.status = status;
            header.length = length;
            header.spid = spid;
            header.packetId = packetId;
            header.window = window;
            TdsPacket packet = new TdsPacket(header);
            // The header is already consumed, so this reads exactly the payload.
            packet.payload = reader.readBytes(length - HEADER_LENGTH);
            return packet;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Frames the first size bytes of data behind an 8-byte header. The packet number is cut to one
     * byte, so packet 256 goes out as id 0 and packet 257 as id 1, and the window byte is always
     * 0. Bytes 2 and 3 carry the big-endian total length, header included: a size of 4088 gives
     * 4096, written as 0x10 0x00. Only size bytes are copied, so data may be a longer buffer; if
     * data is shorter than size, System.arraycopy throws IndexOutOfBoundsException.
     */
    public static byte[] buildPacket(short type, short status,
                                     short spid, short packetNumber, byte[] data, int size) {
        short packetId = (short) (packetNumber % 256);
        byte window = 0;
        int length2 = size + HEADER_LENGTH;
        byte[] b = new byte[length2];
        b[0] = (byte) (0xff & type);
        b[1] = (byte) (0xff & status);
        b[2] = (byte) (0xff & (length2 >>> 8));
        b[3] = (byte) (0xff & (length2));
        b[4] = (byte) (0xff & (spid >>> 8));
        b[5] = (byte) (0xff & (spid));
        b[6] = (byte) (0xff & (packetId));
        b[7] = (byte) (0xff & window);
        System.arraycopy(data, 0, b, 8, size);
        return b;
    }

    /**
     * Writes a pre-login reply as a table of five 5-byte entries (option number, big-endian
     * offset, big-endian length), a 0xFF terminator, and then the data area. The option numbers
     * are the ones readPreLogin decodes: 0 version and sub-build, 1 encryption, 2 instance name, 3
     * thread id, 4 MARS. Each offset is the running total of the lengths before it, so the data
     * must be written in entry order with exactly the announced sizes; changing one length means
     * changing every later offset.
     */
    public static void writePreLoginResponse(TdsWriter client,
                                        int version,
                                        short subBuild,
                                        boolean mars)
            throws TdsException {
        try {
            // five option entries of five bytes each, plus the terminator
            int offset = 5 * 5 + 1;
            // Option 0 sits at offset 26 with length 6, room for the 4-byte version and the 2-byte
            // sub-build written after the terminator.
            client.writeByte(0);
            client.writeShortBE(offset);
            int length = 6;
            client.writeShortBE(length);
            // Offsets chain: option 1 starts at 26 + 6 = 32 with one byte, so option 2 starts at
            // 33.
            offset = offset + length;
            client.writeByte(1);
            client.writeShortBE(offset);
            length = 1;
            client.writeShortBE(length);
            offset++;
            String instanceName = "";
            byte[] instanceNameBytes = TdsWriter.encode(instanceName, TdsCharsets.INSTANCE_NAME);
            // One more than the encoded name to cover the zero byte written after the name in the
            // data area.
            length = instanceNameBytes.length + 1;
            client.writeByte(2);
            client.writeShortBE(offset);
            client.writeShortBE(length);
            offset = offset + length;
            // Option 3 is announced with length 0 and gets no data, so option 4 shares its offset.
            length = 0;
            client.writeByte(3);
            client.writeShortBE(offset);
            client.writeShortBE(length);
            offset += length;
            length = 1;
            client.writeByte(4);
            client.writeShortBE(offset);
            client.writeShortBE(length);
            // 0xFF ends the option table; the next bytes are the data area, in the same order as
            // the entries so that the offsets above land on each value.
            client.writeByte(-1);
            // Same big-endian layout that readPreLogin reads back with readIntBE and readShortBE.
            client.writeIntBE(version);
            client.writeShortBE(subBuild);
            // The single data byte announced for option 1.
            client.writeByte(0);
            client.write(instanceNameBytes);
            client.writeByte(0);
            client.writeByte(mars ? 1 : 0);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Builds an INFO token. The body (number, state, severity, message, server name, procedure
     * name, line number) goes into a scratch TdsWriter first, so that its size can be written as a
     * two-byte length after the token byte and before the body. The line number takes 4 bytes from
     * VERSION_7_2 on and 2 bytes before that: with version 0x71 it is written with writeShort.
     */
    public static void writeInfo(TdsWriter client,
                                        long tdsVersion,
                                        int number, byte state, byte severity,
                                        String message, String serverName, String procName,
                                        int lineNumber) throws TdsException {
        try {
            TdsWriter b = new TdsWriter();
            b.writeInt(number);
            b.writeByte(state);
            b.writeByte(severity);
            TdsValueWriter.writeUsVarChar(b, message);
            TdsValueWriter.writeBVarChar(b, serverName);
            TdsValueWriter.writeBVarChar(b, procName);
            if (tdsVersion >= VERSION_7_2)
                b.writeInt(lineNumber);
            else
                b.writeShort(lineNumber);
            byte[] c = b.toByteArray();
            client.writeByte(INFO_TOKEN);
            client.writeShort(c.length);
            client.write(c);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Same layout as writeInfo except for the leading ERROR_TOKEN byte; a change to one body
     * layout should be made to the other as well.
     */
    public static void writeError(TdsWriter client,
                                           long tdsVersion,
                                           int number, byte state, byte severity,
                                           String message, String serverName, String procName,
                                           int lineNumber) throws TdsException {
        try {
            TdsWriter b = new TdsWriter();
            b.writeInt(number);
            b.writeByte(state);
            b.writeByte(severity);
            TdsValueWriter.writeUsVarChar(b, message);
            TdsValueWriter.writeBVarChar(b, serverName);
            TdsValueWriter.writeBVarChar(b, procName);
            if (tdsVersion >= VERSION_7_2)
                b.writeInt(lineNumber);
            else
                b.writeShort(lineNumber);
            byte[] c = b.toByteArray();
            client.writeByte(ERROR_TOKEN);
            client.writeShort(c.length);
            client.write(c);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Builds an ENVCHANGE token: type byte, then the new and the old value as strings written by
     * writeBVarChar. The body is buffered so its length can precede it.
     */
    public static void writeEnvChange(TdsWriter client, byte envChangeId, String newVal,
                                      String oldVal) throws TdsException {
        try {
            TdsWriter b = new TdsWriter();
            b.writeByte(envChangeId);
            TdsValueWriter.writeBVarChar(b, newVal);
            TdsValueWriter.writeBVarChar(b, oldVal);
            byte[] c = b.toByteArray();
            client.writeByte(ENVCHANGE_TOKEN);
            client.writeShort(c.length);
            client.write(c);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Same token as writeEnvChange, for values that are raw bytes rather than strings, written
     * with writeBVarBytes.
     */
    public static void writeEnvChangeBytes(TdsWriter client, byte envChangeId, byte[] newVal,
                                           byte[] oldVal) throws TdsException {
        try {
            TdsWriter b = new TdsWriter();
            b.writeByte(envChangeId);
            TdsValueWriter.writeBVarBytes(b, newVal);
            TdsValueWriter.writeBVarBytes(b, oldVal);
            byte[] c = b.toByteArray();
            client.writeByte(ENVCHANGE_TOKEN);
            client.writeShort(c.length);
            client.write(c);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Builds a LOGINACK token from the interface byte, the version, the program name and the
     * program version. The long version is narrowed to an int for writeInt, which keeps every
     * VERSION_ constant unchanged since all fit in 32 bits. The program version alone is written
     * big-endian with writeIntBE.
     */
    public static void writeLoginAck(TdsWriter client, long version, byte interface_, String progName, int progVersion) throws TdsException {
        try {
            TdsWriter b = new TdsWriter();
            b.writeByte(interface_);
            b.writeInt((int) version);
            TdsValueWriter.writeBVarChar(b, progName);
            b.writeIntBE(progVersion);
            byte[] c = b.toByteArray();
            client.writeByte(LOGINACK_TOKEN);
            client.writeShort(c.length);
            client.write(c);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Writes a fixed-size DONE token: token byte, two-byte status, two-byte current command and
     * the row count. That is 1 + 2 + 2 + 8 = 13 bytes from VERSION_7_2 on and 9 bytes before,
     * where the count is cut to an int, so 2^32 + 5 goes out as 5.
     */
    public static void writeDone(TdsWriter client, long version, short status, short curCmd,
                                 long rowCount) throws TdsException {
        try {
            client.writeByte(DONE_TOKEN);
            client.writeShort(status);
            client.writeShort(curCmd);
            // the count is only sent when the count flag is set
            if ((status & DONE_COUNT) == 0)
                rowCount = 0;
            if (version >= VERSION_7_2)
                client.writeLong(rowCount);
            else
                client.writeInt((int) rowCount);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Writes a collation as five bytes: bits 8 to 39 of its value big-endian, then the low byte. A
     * value of 0x1122334455 goes out as 0x11 0x22 0x33 0x44 0x55, the layout readCollation reads
     * back.
     */
    public static void writeCollation(TdsWriter client, long version, Collation collation) throws TdsException {
        try {
            long l = collation.toValue();
            byte b5 = (byte) (l & 0x000000ff);
            int b1234 = (int) ((l >>> 8) & 0xffffffff);
            client.writeIntBE(b1234);
            client.writeByte(b5);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Writes precision and scale after clamping: precision above 38 becomes 38, and a scale above
     * the clamped precision becomes that precision. Example: precision 40 and scale 39 both go out
     * as 38.
     */
    public static void writeScaleInfo(TdsWriter client, long version, byte precision,
                                      byte scale) throws TdsException {
        if (precision > 38)
            precision = 38;
        if (scale > precision)
            scale = precision;
        try {
            client.writeByte(precision);
            client.writeByte(scale);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Unpacks a TypeInfo for writeTypeInfo; the length is cast to short and precision and scale to
     * byte, so larger values are cut to their low bits.
     */
    public static void writeColumnInfo(TdsWriter client, long version, TypeInfo col)
            throws TdsException {
        writeTypeInfo(client, version, col.type, (short) col.length, (byte) col.precision,
                (byte) col.scale, col.collation);
    }

    /**
     * Writes the type byte and the extra type info each type needs: a two-byte maximum length for
     * the big binary and char types, plus a 5-byte collation for the character ones; one byte of
     * size for the nullable fixed types; a scale for time types; nothing more for fixed-length
     * types. Unsupported and unknown ids throw. Every TdsException thrown inside is caught by the
     * catch below and rethrown as a new TdsException with code 0 and ErrorFormatter's description.
     */
    public static void writeTypeInfo(TdsWriter client, long version, byte type, short size, byte precision, byte scale, Collation collation)
            throws TdsException {
        try {
            switch (type) {
                // Binary types carry only the two-byte maximum length and no collation.
                case -91:
                    client.writeByte(type);
                    client.writeShort(size);
                    break;
                // Character types follow the length with a collation so the reader can decode
                // their bytes.
                case -89:
                    client.writeByte(type);
                    client.writeShort(size);
                    writeCollation(client, version, collation);
                    break;
                case -83:
                    client.writeByte(type);
                    client.writeShort(size);
                    break;
                case -81:
                    client.writeByte(type);
                    client.writeShort(size);
                    writeCollation(client, version, collation);
                    break;
                case -25:
                    client.writeByte(type);
                    client.writeShort(size);
                    writeCollation(client, version, collation);
                    break;
                case -17:
                    client.writeByte(type);
                    client.writeShort(size);
                    writeCollation(client, version, collation);
                    break;
                case -16:
                    throw new TdsException(0, TdsMessages.unsupportedType("UDTTYPE"));
                case -15:
                    throw new TdsException(0, TdsMessages.unsupportedType("XMLTYPE"));
                // fixed-length types carry no further type info
                case 31:
                case 48:
                case 50:
                case 52:
                case 56:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 122:
                case 127:
                    client.writeByte(type);
                    break;
                case 34:
                    throw new TdsException(0, TdsMessages.unsupportedType("IMAGETYPE"));
                // TEXT always announces Integer.MAX_VALUE, whatever size was passed;
                // readValueOrNull checks for this exact value, 0x7FFFFFFF, before it skips a text
                // pointer and timestamp.
                case 35:
                    client.writeByte(type);
                    client.writeInt(Integer.MAX_VALUE);
                    writeCollation(client, version, collation);
                    break;
                // GUID and INTN carry their size in one byte, cut from the short.
                case 36:
                    client.writeByte(type);
                    client.writeByte((byte) size);
                    break;
                case 37:
                    throw new TdsException(0, TdsMessages.unsupportedType("VARBINARYTYPE"));
                case 38:
                    client.writeByte(type);
                    client.writeByte((byte) size);
                    break;
                case 39:
                    throw new TdsException(0, TdsMessages.unsupportedType("VARCHARTYPE"));
                // DATEN has a fixed length, which readTypeInfo sets to 3 without reading anything.
                case 40:
                    client.writeByte(type);
                    break;
                // Only the scale is sent; readTypeInfo derives the value length from it through
                // the scale tables.
                case 41:
                    client.writeByte(type);
                    client.writeByte(scale);
                    break;
                case 42:
                    client.writeByte(type);
                    client.writeByte(scale);
                    break;
                case 43:
                    throw new TdsException(0, TdsMessages.unsupportedType("DATETIMEOFFSETNTYPE"));
                case 45:
                    throw new TdsException(0, TdsMessages.unsupportedType("BINARYTYPE"));
                case 47:
                    throw new TdsException(0, TdsMessages.unsupportedType("CHARTYPE"));
                case 55:
                    throw new TdsException(0, TdsMessages.unsupportedType("DECIMALTYPE"));
                case 63:
                    throw new TdsException(0, TdsMessages.unsupportedType("NUMERICTYPE"));
                // The variant type announces a fixed 8009 as its four-byte maximum length,
                // whatever size was passed.
                case 98:
                    client.writeByte(type);
                    client.writeInt(8009);
                    break;
                // NTEXT always announces 0x7FFFFFFE, the value readValueOrNull checks for before
                // skipping the text pointer and timestamp.
                case 99:
                    client.writeByte(type);
                    client.writeInt(0x7FFFFFFE);
                    writeCollation(client, version, collation);
                    break;
                case 104:
                    client.writeByte(type);
                    client.writeByte(size);
                    break;
                // DECIMALN and NUMERICN send the size, then precision and scale clamped by
                // writeScaleInfo.
                case 106:
                case 108:
                    client.writeByte(type);
                    client.writeByte(size);
                    writeScaleInfo(client, version, precision, scale);
                    break;
                case 109:
                    client.writeByte(type);
                    client.writeByte(size);
                    break;
                case 110:
                    client.writeByte(type);
                    client.writeByte(size);
                    break;
                case 111:
                    client.writeByte(type);
                    client.writeByte(size);
                    break;
                // An id not listed here throws, unlike writeTypedValue, which writes nothing for
                // an unknown id.
                default:
                    throw new TdsException(0, TdsMessages.unknownType(type));
            }
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Unpacks a TypeInfo into writeColumnMetadataEntryFull with the same narrowing casts as
     * writeColumnInfo.
     */
    public static void writeColumnMetadataEntry(TdsWriter client, long version, String[] tableNames,
                                      String columnName, int userType, TypeInfo col, short flags) throws TdsException {
        writeColumnMetadataEntryFull(client, version, tableNames, columnName, userType,
                col.type, (short) col.length, (byte) col.precision,
                (byte) col.scale, flags, col.collation);
    }

    /**
     * Writes one column's metadata entry in wire order: user type, flags, type info, table names
     * for the text types, and the column name. The entry has no length prefix, so the order and
     * field widths must match what the client expects for the given version.
     */
    public static void writeColumnMetadataEntryFull(TdsWriter client, long version, String[] tableNames,
                                          String columnName, int userType, byte dataType,
                                          short size, byte precision, byte scale, short flags, Collation collation)
            throws TdsException {
        try {
            // The user type is 4 bytes from VERSION_7_2 on and 2 bytes before; readColumnMetadata
            // always reads 4.
            if (version >= VERSION_7_2) {
                client.writeInt(userType);
            } else {
                client.writeShort(userType);
            }
            client.writeShort(flags);
            writeTypeInfo(client, version, dataType, size, precision, scale,
                    collation);
            int numTableNames;
            // Only IMAGE, TEXT and NTEXT (34, 35, 99) carry table names. writeTypeInfo already
            // throws for 34, so only 35 and 99 reach this branch. A null array is written as a
            // count of 0.
            switch (dataType) {
                case 34:
                case 35:
                case 99:
                    numTableNames = tableNames == null ? 0 : tableNames.length;
                    client.writeByte(numTableNames);
                    for (int i = 0; i < numTableNames; i++) {
                        TdsValueWriter.writeUsVarChar(client, tableNames[i]);
                    }
                    break;
            }
            TdsValueWriter.writeBVarChar(client, columnName);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Writes a TABNAME token: token byte, two-byte body length, and a body holding a one-byte
     * count followed by each name written with writeUsVarChar. Versions below 7.1 throw; that
     * TdsException is caught below and rethrown with code 0.
     */
    public static void writeTableNames(TdsWriter client, long version,
                                       String[] tableNames) throws TdsException {
        try {
            client.writeByte(TABNAME_TOKEN);
            if (version < VERSION_7_1)
                throw new TdsException(0, TdsMessages.unsupportedBelowVersion(
                        "write " + "TABNAME", "<7.1"));
            TdsWriter b = new TdsWriter();
            b.writeByte(tableNames.length);
            for (String s : tableNames) {
                TdsValueWriter.writeUsVarChar(b, s);
            }
            byte[] c = b.toByteArray();
            client.writeShort(c.length);
            client.write(c);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Writes a column-info token, led by the byte -91 (0xA5), with one 3-byte entry per status
     * byte: column number counted from 1, table number always 1, then the status. Example: {4, 0}
     * gives the body 01 01 04 02 01 00 and a length of 6. The body is buffered so its length can
     * be written first.
     */
    public static void writeColInfo(TdsWriter client, byte[] list) throws TdsException {
        try {
            client.writeByte(-91);
            TdsWriter buffer = new TdsWriter();
            for (int i = 0; i < list.length; i++) {
                writeColumnProperty(buffer, (byte) (i + 1), (byte) 1, list[i]);
            }
            byte[] b = buffer.toByteArray();
            client.writeShort(b.length);
            client.write(b);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Writes the column, table and status bytes of one column-info entry, with no separator.
     */
    public static void writeColumnProperty(TdsWriter client, byte column,
                                           byte table,
                                           byte status) throws TdsException {
        try {
            client.writeByte(column);
            client.writeByte(table);
            client.writeByte(status);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Same layout as writeDone, but the row count is written as given, even when DONE_COUNT is
     * clear.
     */
    public static void writeDoneInProc(TdsWriter client, long version, short status,
                                       short curCmd, long rowCount) throws TdsException {
        try {
            client.writeByte(DONEINPROC_TOKEN);
            client.writeShort(status);
            client.writeShort(curCmd);
            if (version >= VERSION_7_2) {
                client.writeLong(rowCount);
            } else {
                client.writeInt((int) rowCount);
            }
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Writes a 5-byte RETURNSTATUS token: token byte and four-byte status.
     */
    public static void writeReturnStatus(TdsWriter client,
                                        int status) throws TdsException {
        try {
            client.writeByte(RETURNSTATUS_TOKEN);
            client.writeInt(status);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Writes a RETURNVALUE token: ordinal, name, status byte, user type (4 bytes from VERSION_7_2
     * on, else 2), flags, type info and the value. The value goes through writeValueFromInfo
     * straight to writeTypedValue, so no text pointer or timestamp is written here, unlike
     * writeValue.
     */
    public static void writeReturnValue(TdsWriter client, long version, short paramOrdinal,
                                     String name, byte status, int userType, short flags, TypeInfo col, Object value)
            throws TdsException {
        try {
            client.writeByte(RETURNVALUE_TOKEN);
            client.writeShort(paramOrdinal);
            TdsValueWriter.writeBVarChar(client, name);
            client.writeByte(status);
            if (version >= VERSION_7_2) {
                client.writeInt(userType);
            } else {
                client.writeShort(userType);
            }
            client.writeShort(flags);
            writeColumnInfo(client, version, col);
            writeValueFromInfo(client, version, col, value);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Writes 17 bytes: a length byte of 16 and sixteen zero bytes; skipTextPointer reads them back
     * by their length byte.
     */
    public static void writeTextPointer(TdsWriter client) throws TdsException {
        try {
            client.writeByte(16);
            client.write(new byte[16]);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Eight zero bytes, the count skipTimestamp skips on the read side.
     */
    public static void writeTimestamp(TdsWriter client) throws TdsException {
        try {
            client.write(new byte[8]);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Writes a value, first adding a text pointer and timestamp for a non-null IMAGE, TEXT or
     * NTEXT value. A null value of these types gets neither and goes straight to writeTypedValue.
     */
    public static void writeValue(TdsWriter client, long version, byte type,
                                  Collation collation, int size, short precision, short scale,
                                  Object value) throws TdsException {
        switch (type) {
            case 34:
            case 35:
            case 99:
                if (value != null) {
                    writeTextPointer(client);
                    writeTimestamp(client);
                }
            // Reached by falling through from the text cases, so the pointer and timestamp precede
            // the value itself.
            default:
                writeTypedValue(client, version, type, collation, size,
                        precision, scale, value);
        }
    }

    /**
     * Writes a value from a TypeInfo, with no text pointer step; writeReturnValue uses this.
     */
    public static void writeValueFromInfo(TdsWriter client, long version, TypeInfo col, Object value) throws TdsException {
        writeTypedValue(client, version, col.type, col.collation, (int) col.length, col.precision,
                col.scale, value);
    }

    /**
     * Dispatches on the type byte to the matching TdsValueWriter method, passing only the parts of
     * size, precision, scale and collation each one takes. An id not listed returns without
     * writing anything and without an error, so an unsupported type can leave the stream short of
     * its value.
     */
    public static void writeTypedValue(TdsWriter client, long version,
                                       byte type, Collation collation, int size, short precision,
                                       short scale, Object value) throws TdsException {
        try {
            switch (type) {
                case -91:
                    TdsValueWriter.writeBigVarBinary(client, version, size, precision, scale, value);
                    break;
                case -89:
                    TdsValueWriter.writeBigVarChar(client, version, collation, size, precision, scale, value);
                    break;
                case -83:
                    TdsValueWriter.writeBigBinary(client, size, precision, scale, value);
                    break;
                case -81:
                    TdsValueWriter.writeBigChar(client, collation, size, precision, scale, value);
                    break;
                case -25:
                    TdsValueWriter.writeNVarChar(client, version, size, precision, scale, value);
                    break;
                case -17:
                    TdsValueWriter.writeNChar(client, size, precision, scale, value);
                    break;
                case -16:
                    TdsValueWriter.writeUdt(client, size, precision, scale, value);
                    break;
                case -15:
                    TdsValueWriter.writeXml(client, size, precision, scale, value);
                    break;
                case 31:
                    TdsValueWriter.writeNull(client, value);
                    break;
                case 34:
                    TdsValueWriter.writeImage(client, size, precision, scale, value);
                    break;
                case 35:
                    TdsValueWriter.writeText(client, collation, size, precision, scale, value);
                    break;
                case 36:
                    TdsValueWriter.writeGuid(client, value);
                    break;
                case 37:
                    TdsValueWriter.writeVarBinary(client, size, precision, scale, value);
                    break;
                case 38:
                    TdsValueWriter.writeIntN(client, size, precision, scale, value);
                    break;
                case 39:
                    TdsValueWriter.writeVarChar(client, size, precision, scale, value);
                    break;
                case 40:
                    TdsValueWriter.writeDate(client, value);
                    break;
                case 41:
                    TdsValueWriter.writeTime(client, size, scale, value);
                    break;
                case 42:
                    TdsValueWriter.writeDateTime2(client, size, scale, value);
                    break;
                case 43:
                    TdsValueWriter.writeDateTimeOffset(client, size, precision, scale, value);
                    break;
                case 45:
                    TdsValueWriter.writeBinary(client, size, precision, scale, value);
                    break;
                case 47:
                    TdsValueWriter.writeChar(client, size, precision, scale, value);
                    break;
                case 48:
                    TdsValueWriter.writeInt1(client, value);
                    break;
                case 50:
                    TdsValueWriter.writeBit(client, value);
                    break;
                case 52:
                    TdsValueWriter.writeInt2(client, value);
                    break;
                case 55:
                case 63:
                    TdsValueWriter.writeDecimal(client, size, precision, scale, value);
                    break;
                case 56:
                    TdsValueWriter.writeInt4(client, value);
                    break;
                case 58:
                    TdsValueWriter.writeSmallDateTime(client, value);
                    break;
                case 59:
                    TdsValueWriter.writeReal(client, value);
                    break;
                case 60:
                    TdsValueWriter.writeMoney(client, value);
                    break;
                case 61:
                    TdsValueWriter.writeDateTime(client, value);
                    break;
                case 62:
                    TdsValueWriter.writeFloat(client, value);
                    break;
                case 98:
                    TdsValueWriter.writeVariant(client, size, precision, scale, value);
                    break;
                case 99:
                    TdsValueWriter.writeNText(client, size, precision, scale, value);
                    break;
                case 104:
                    TdsValueWriter.writeBitN(client, size, value);
                    break;
                case 106:
                case 108:
                    TdsValueWriter.writeDecimalN(client, size, precision, scale, value);
                    break;
                case 109:
                    TdsValueWriter.writeFloatN(client, size, precision, scale, value);
                    break;
                case 110:
                    TdsValueWriter.writeMoneyN(client, size, precision, scale, value);
                    break;
                case 111:
                    TdsValueWriter.writeDateTimeN(client, size, precision, scale, value);
                    break;
                case 122:
                    TdsValueWriter.writeSmallMoney(client, value);
                    break;
                case 127:
                    TdsValueWriter.writeInt8(client, value);
                    break;
                default:
                    break;
            }
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Same layout as writeDone, but the row count is written as given, even when DONE_COUNT is
     * clear.
     */
    public static void writeDoneProc(TdsWriter client, long version, short status,
                                     short curCmd, long rowCount) throws TdsException {
        try {
            client.writeByte(DONEPROC_TOKEN);
            client.writeShort(status);
            client.writeShort(curCmd);
            if (version >= VERSION_7_2) {
                client.writeLong(rowCount);
            } else {
                client.writeInt((int) rowCount);
            }
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Reads a pre-login message as a list of 5-byte entries (type, big-endian offset, big-endian
     * length) that ends with a 0xFF byte. For each entry, the reader jumps to the data at its
     * offset, reads the field for that type into the record, and then returns to the entry list.
     * Options that are missing keep whatever default the PreLoginRecord has.
     */
    public static PreLoginRecord readPreLogin(TdsInputStream reader) throws TdsException {
        try {
            PreLoginRecord ec = new PreLoginRecord();
            while (true) {
                byte type = (byte) reader.readByte();
                // 0xFF, the terminator, returns the record with the options seen so far.
                if (type == -1)
                    return ec;
                int offset = reader.readShortBE();
                int length = reader.readShortBE();
                // each option's data lives at its offset; the read position is restored afterwards
                try {
                    reader.mark();
                    reader.seek(offset);
                    // An offset at or past the end of the data leaves that option unread.
                    if (reader.hasRemaining()) {
                        if (type == 0) {
                            ec.version = reader.readIntBE();
                            ec.subBuild = (short) reader.readShortBE();
                        } else if (type == 1) {
                            ec.encryption = (byte) reader.readByte();
                        } else if (type == 2) {
                            // The announced length includes a trailing zero byte, which is not
                            // read into the name.
                            ec.instanceName = reader.readString(length - 1);
                        } else if (type == 3) {
                            ec.threadId = reader.readIntBE();
                        } else if (type == 4) {
                            ec.mars = (byte) reader.readByte();
                        } else if (type == 5) {
                            // readFully fills the record's own arrays, so PreLoginRecord must
                            // allocate connectionId, activityId and nonce at these sizes
                            // beforehand.
                            reader.readFully(ec.connectionId, 16);
                            reader.readFully(ec.activityId, 20);
                        } else if (type == 6) {
                            ec.fedAuthRequired = (byte) reader.readByte();
                        } else {
                            // A type outside 0 to 7 throws; the finally still restores the read
                            // position before the catch rethrows with code 1.
                            if (type != 7)
                                throw new TdsException(1, TdsMessages.unknownOption(type));
                            reader.readFully(ec.nonce, 32);
                        }
                    }
                } finally {
                    reader.reset();
                }
            }
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Reads a LOGIN7 record: a fixed part of counts and flags, then a table of two-byte offset and
     * length pairs. Each pair is resolved through TdsValueReader, which is given the offset and
     * the length. The pairs are read strictly in table order, so swapping two of these reads would
     * give every later field the wrong string. The password fields go through readPassword instead
     * of readString.
     */
    public static Login7Record readLogin7(TdsInputStream reader) throws TdsException {
        try {
            Login7Record row = new Login7Record();
            row.length = reader.readInt();
            // The only integer in the fixed part read with readIntBE.
            row.tdsVersion = reader.readIntBE();
            row.packetSize = reader.readInt();
            row.clientProgVersion = reader.readInt();
            row.clientPid = reader.readInt();
            row.connectionId = reader.readInt();
            row.optionFlags1 = (byte) reader.readByte();
            row.optionFlags2 = (byte) reader.readByte();
            row.typeFlags = (byte) reader.readByte();
            row.optionFlags3 = (byte) reader.readByte();
            row.clientTimeZone = reader.readInt();
            // Fills the record's own 4-byte array.
            reader.readFully(row.clientLcid, 4);

            int offset = reader.readShort();
            int length = reader.readShort();
            row.hostName = TdsValueReader.readString(reader, offset, length);

            offset = reader.readShort();
            length = reader.readShort();
            row.userName = TdsValueReader.readString(reader, offset, length);

            offset = reader.readShort();
            length = reader.readShort();
            row.password = TdsValueReader.readPassword(reader, offset, length);

            offset = reader.readShort();
            length = reader.readShort();
            row.appName = TdsValueReader.readString(reader, offset, length);

            offset = reader.readShort();
            length = reader.readShort();
            row.serverName = TdsValueReader.readString(reader, offset, length);

            // this offset and length pair is not used
            reader.readShort();
            reader.readShort();

            offset = reader.readShort();
            length = reader.readShort();
            row.clientInterfaceName = TdsValueReader.readString(reader, offset, length);

            offset = reader.readShort();
            length = reader.readShort();
            row.language = TdsValueReader.readString(reader, offset, length);

            offset = reader.readShort();
            length = reader.readShort();
            row.database = TdsValueReader.readString(reader, offset, length);

            // The 6-byte client id sits in the table between the database pair and the sspi pair,
            // so it must be read at this point.
            reader.readFully(row.clientId, 6);

            offset = reader.readShort();
            length = reader.readShort();
            // The sspi pair is read as raw bytes, not as a string.
            row.sspi = TdsValueReader.readBytes(reader, offset, length);

            offset = reader.readShort();
            length = reader.readShort();
            row.attachDbFile = TdsValueReader.readString(reader, offset, length);

            offset = reader.readShort();
            length = reader.readShort();
            row.changePassword = TdsValueReader.readPassword(reader, offset, length);

            // The last fixed field, a four-byte int after the change-password pair.
            row.sspiLongLength = reader.readInt();
            return row;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Reads a SQL batch: the header block, then all remaining bytes as the SQL text.
     */
    public static SqlBatch readSqlBatch(TdsInputStream reader) throws TdsException {
        try {
            SqlBatch row = new SqlBatch();
            row.headers = readAllHeaders(reader);
            // readAllHeaders parses only the first header, so seeking to the block's total length
            // moves past any further headers to the text. The total length counts from the start
            // of the block.
            reader.seek((int) row.headers.totalLength);
            row.sqlText = reader.readRemaining();
            return row;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Reads an RPC request: the header block, then either a numeric procedure id or a procedure
     * name, two-byte option flags, and parameters until the data runs out.
     */
    public static RpcRequest readRpcRequest(TdsInputStream reader,
                                             long version) throws TdsException {
        try {
            RpcRequest row = new RpcRequest();
            row.headers = readAllHeaders(reader);
            reader.seek((int) row.headers.totalLength);
            reader.mark();
            // Peeks two bytes; the mark set just before lets the name branch undo the peek.
            byte[] values = reader.readBytes(2);
            // 0xFFFF announces a numeric procedure id instead of a name
            if (values[VALUE_0_B] == VALUE_BYTES_2B[VALUE_0_B]
                    && values[VALUE_1_D] == VALUE_BYTES_2B[VALUE_1_D]) {
                row.procId = (short) reader.readShort();
            } else {
                // Puts the two bytes back so readUnicodeString reads them again as part of the
                // name.
                reader.reset();
                row.procName = TdsValueReader.readUnicodeString(reader);
            }
            row.optionFlags = (short) reader.readShort();
            Vector columns = new Vector();
            // Each call takes one parameter off the stream; a request with nothing after the flags
            // gets an empty parameter array.
            while (reader.hasRemaining()) {
                RpcParameter colInfo = readRpcParameter(reader, version);
                columns.add(colInfo);
            }
            row.parameters = (RpcParameter[]) columns.toArray(new RpcParameter[columns.size()]);
            return row;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Reads one RPC parameter: a name read with readShortUnicodeString, a status byte, then the
     * type info and the value. From version 7.3A on, the next byte is peeked first: if it is
     * TVPTYPE, the parameter is returned with only its name and flags set and the reader just past
     * that byte; otherwise the peek is undone.
     */
    public static RpcParameter readRpcParameter(TdsInputStream reader, long version) throws TdsException {
        try {
            RpcParameter colInfo = new RpcParameter();
            colInfo.name = TdsValueReader.readShortUnicodeString(reader);
            colInfo.statusFlags = (byte) reader.readByte();
            boolean tvp = false;
            if (version >= VERSION_7_3A) {
                reader.mark();
                byte type = (byte) reader.readByte();
                if (type == TVPTYPE)
                    tvp = true;
                if (!tvp)
                    reader.reset();
            }
            if (!tvp) {
                colInfo.typeInfo = readTypeInfo(reader, version);
                // Goes through readValueOrNull, so a text-type parameter with a zero pointer
                // length comes back as null.
                colInfo.value = readValueOrNull(reader, version,
                        colInfo.typeInfo.type, colInfo.typeInfo.collation, (int) colInfo.typeInfo.length,
                        colInfo.typeInfo.precision, colInfo.typeInfo.scale);
            }
            return colInfo;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Reads the type byte and its extra type info, the read-side mirror of writeTypeInfo, and
     * returns a TypeInfo with type, length and, where present, collation, precision and scale. For
     * time types the length is not on the wire but looked up from the scale. Any TdsException
     * thrown inside, even the code-0 ones for unsupported types, reaches the caller rethrown as
     * code 1.
     */
    public static TypeInfo readTypeInfo(TdsInputStream reader, long version) throws TdsException {
        try {
            TypeInfo col = new TypeInfo();
            byte type = (byte) reader.readByte();
            col.type = type;
            switch (type) {
                case -91:
                    col.length = reader.readShort();
                    break;
                case -89:
                    col.length = reader.readShort();
                    col.collation = readCollation(reader, version);
                    break;
                case -83:
                    col.length = reader.readShort();
                    break;
                case -81:
                    col.length = reader.readShort();
                    col.collation = readCollation(reader, version);
                    break;
                case -25:
                    col.length = reader.readShort();
                    col.collation = readCollation(reader, version);
                    break;
                case -17:
                    col.length = reader.readShort();
                    col.collation = readCollation(reader, version);
                    break;
                case -16:
                    throw new TdsException(0, TdsMessages.unsupportedType("UDTTYPE"));
                case -15:
                    throw new TdsException(0, TdsMessages.unsupportedType("XMLTYPE"));
                // fixed-length types carry no further type info
                case 31:
                case 48:
                case 50:
                case 52:
                case 56:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 122:
                case 127:
                    break;
                case 34:
                    throw new TdsException(0, TdsMessages.unsupportedType("IMAGETYPE"));
                case 35:
                    col.length = reader.readInt();
                    col.collation = readCollation(reader, version);
                    break;
                case 36:
                    // GUID and INTN carry a one-byte length.
                    col.length = reader.readByte();
                    break;
                case 37:
                    throw new TdsException(0, TdsMessages.unsupportedType("VARBINARYTYPE"));
                case 38:
                    col.length = reader.readByte();
                    break;
                case 39:
                    throw new TdsException(0, TdsMessages.unsupportedType("VARCHARTYPE"));
                case 40:
                    // DATEN carries no length; its value length is always 3.
                    col.length = 3;
                    break;
                case 41:
                    // Only the scale is sent; lookupTypeLength turns it into the value length, so
                    // scale 7 gives 5 for TIMEN and 8 for DATETIME2N.
                    col.scale = (short) reader.readByte();
                    col.length = lookupTypeLength(type, (byte) col.scale);
                    break;
                case 42:
                    col.scale = (short) reader.readByte();
                    col.length = lookupTypeLength(type, (byte) col.scale);
                    break;
                case 43:
                    throw new TdsException(0, TdsMessages.unsupportedType("DATETIMEOFFSETNTYPE"));
                case 45:
                    throw new TdsException(0, TdsMessages.unsupportedType("BINARYTYPE"));
                case 47:
                    throw new TdsException(0, TdsMessages.unsupportedType("CHARTYPE"));
                case 55:
                    throw new TdsException(0, TdsMessages.unsupportedType("DECIMALTYPE"));
                case 63:
                    throw new TdsException(0, TdsMessages.unsupportedType("NUMERICTYPE"));
                case 98:
                    // The variant type carries a four-byte maximum length, 8009 when written by
                    // writeTypeInfo.
                    col.length = reader.readInt();
                    break;
                case 99:
                    // NTEXT carries a four-byte length and a collation, the fields readValueOrNull
                    // later compares against 0x7FFFFFFE.
                    col.length = reader.readInt();
                    col.collation = readCollation(reader, version);
                    break;
                case 104:
                    col.length = reader.readByte();
                    break;
                case 106:
                    // DECIMALN and NUMERICN carry length, precision and scale, one byte each.
                    col.length = reader.readByte();
                    col.precision = (short) reader.readByte();
                    col.scale = (short) reader.readByte();
                    break;
                case 108:
                    col.length = reader.readByte();
                    col.precision = (short) reader.readByte();
                    col.scale = (short) reader.readByte();
                    break;
                case 109:
                    col.length = reader.readByte();
                    break;
                case 110:
                    col.length = reader.readByte();
                    break;
                case 111:
                    col.length = reader.readByte();
                    break;
                default:
                    throw new TdsException(0, TdsMessages.unknownType(type));
            }
            return col;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Reads a value using the fields of a TypeInfo from readTypeInfo, with no text pointer step.
     */
    public static Object readValue(TdsInputStream reader,
                                   long version,
                                   TypeInfo col) throws TdsException {
        return readTypedValue(reader, version, col.type, col.collation, (int) col.length,
                col.precision, col.scale);
    }

    /**
     * Dispatches on the type byte to the matching TdsValueReader method and returns the decoded
     * value. An id not listed returns null without reading any bytes, so for those types null
     * cannot be told apart from an SQL null.
     */
    public static Object readTypedValue(TdsInputStream reader,
                                        long version,
                                        byte dataType,
                                        Collation collation,
                                        int len,
                                        short precision,
                                        short scale)
            throws TdsException {
        try {
            Object obj = null;
            switch (dataType) {
                // BIGVARBINARY always goes through readLargeValue, which is given the length.
                case -91:
                    obj = TdsValueReader.readLargeValue(reader, version, len);
                    break;
                case -89:
                    // a MAX value comes as PLP chunks, decoded once whole
                    obj = len == 0xFFFF ? TdsValueReader.readLargeValue(reader, version, len)
                            : TdsValueReader.readBigVarChar(reader, collation);
                    if (obj instanceof byte[])
                        obj = collation.decode((byte[]) obj, 0, ((byte[]) obj).length);
                    break;
                case -83:
                    obj = TdsValueReader.readBigBinary(reader);
                    break;
                case -81:
                    obj = TdsValueReader.readBigChar(reader, collation);
                    break;
                case -25:
                    // A MAX NVARCHAR value comes back from readLargeValue as bytes and is decoded
                    // as UTF-16LE; the short form is decoded by readNVarChar.
                    obj = len == 0xFFFF ? TdsValueReader.readLargeValue(reader, version, len)
                            : TdsValueReader.readNVarChar(reader);
                    if (obj instanceof byte[])
                        obj = new String((byte[]) obj, java.nio.charset.StandardCharsets.UTF_16LE);
                    break;
                case -17:
                    obj = TdsValueReader.readNChar(reader);
                    break;
                case -16:
                    obj = TdsValueReader.readUdt(reader);
                    break;
                case -15:
                    obj = TdsValueReader.readXml(reader);
                    break;
                case 31:
                    obj = TdsValueReader.readNullType(reader);
                    break;
                case 34:
                    obj = TdsValueReader.readImage(reader);
                    break;
                case 35:
                    obj = TdsValueReader.readText(reader, collation);
                    break;
                case 36:
                    obj = TdsValueReader.readGuid(reader);
                    break;
                case 37:
                    obj = TdsValueReader.readVarBinary(reader);
                    break;
                case 38:
                    obj = TdsValueReader.readIntN(reader);
                    break;
                case 39:
                    obj = TdsValueReader.readVarChar(reader);
                    break;
                case 40:
                    obj = TdsValueReader.readDateN(reader);
                    break;
                case 41:
                    obj = TdsValueReader.readTimeN(reader, scale);
                    break;
                case 42:
                    obj = TdsValueReader.readDateTime2N(reader, scale);
                    break;
                case 43:
                    obj = TdsValueReader.readDateTimeOffsetN(reader);
                    break;
                case 45:
                    obj = TdsValueReader.readBinary(reader);
                    break;
                case 47:
                    obj = TdsValueReader.readChar(reader);
                    break;
                case 48:
                    obj = TdsValueReader.readTinyInt(reader);
                    break;
                case 50:
                    obj = TdsValueReader.readBit(reader);
                    break;
                case 52:
                    obj = TdsValueReader.readSmallInt(reader);
                    break;
                case 55:
                case 63:
                    obj = TdsValueReader.readDecimal(reader);
                    break;
                case 56:
                    obj = TdsValueReader.readInt(reader);
                    break;
                case 58:
                    obj = TdsValueReader.readSmallDateTime(reader);
                    break;
                case 59:
                    obj = TdsValueReader.readReal(reader);
                    break;
                case 60:
                    obj = TdsValueReader.readMoney(reader);
                    break;
                case 61:
                    obj = TdsValueReader.readDateTime(reader);
                    break;
                case 62:
                    obj = TdsValueReader.readFloat(reader);
                    break;
                case 98:
                    obj = TdsValueReader.readSsVariant(reader);
                    break;
                case 99:
                    obj = TdsValueReader.readNText(reader);
                    break;
                case 104:
                    obj = TdsValueReader.readBitN(reader);
                    break;
                case 106:
                case 108:
                    obj = TdsValueReader.readDecimalN(reader, precision, scale);
                    break;
                case 109:
                    obj = TdsValueReader.readFloatN(reader);
                    break;
                case 110:
                    obj = TdsValueReader.readMoneyN(reader);
                    break;
                case 111:
                    obj = TdsValueReader.readDateTimeN(reader);
                    break;
                case 122:
                    obj = TdsValueReader.readMoney4(reader);
                    break;
                case 127:
                    obj = TdsValueReader.readInt64(reader);
                    break;
            }
            return obj;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Reads a 5-byte collation: four bytes big-endian, then one more byte, combined as (first four
     * << 8) | last. Bytes 11 22 33 44 55 give 0x1122334455, the layout writeCollation writes.
     * CollationFactory.fromValue then maps that number to a Collation.
     */
    public static Collation readCollation(TdsInputStream reader, long version) throws TdsException {
        try {
            long b1 = reader.readIntBE() & 0xffffffffL;
            long b2 = (long) reader.readByte();
            long collationValue = (b1 << 8) | (b2 & 0xffffffff);
            Collation collation = null;
            collation = CollationFactory.fromValue(collationValue);
            return collation;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Reads the header block before a batch, RPC or transaction request: a four-byte total length,
     * then one header with its four-byte length and two-byte type. Only this first header is
     * parsed; callers seek to the total length to pass any others.
     */
    public static AllHeaders readAllHeaders(TdsInputStream reader) throws TdsException {
        try {
            AllHeaders row = new AllHeaders();
            row.totalLength = reader.readInt();
            row.headerLength = reader.readInt();
            row.headerType = reader.readShort();
            switch (row.headerType) {
                // Type 2 is read as an eight-byte transaction descriptor and a four-byte
                // outstanding request count.
                case 2:
                    row.transactionDescriptor = reader.readLong();
                    row.outstandingRequestCount = reader.readInt();
                    break;
                default:
                    // Other types keep their raw data: the header length minus its own 4-byte
                    // length and 2-byte type, so a length of 18 leaves 12 bytes, the same 8 + 4
                    // that type 2 reads.
                    row.headerData = reader.readBytes((int) row.headerLength - 4 - 2);
                    break;
            }
            return row;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Reads column metadata: a two-byte count, then for each column a four-byte user type,
     * two-byte flags, type info, skipped table names and the column name. A count of 0 gives an
     * empty column array.
     */
    public static ColumnMetadata readColumnMetadata(TdsInputStream reader, long version) throws TdsException {
        try {
            int count = reader.readShort();
            TdsColumn[] params = new TdsColumn[count];
            for (int i = 0; i < count; i++) {
                params[i] = new TdsColumn();
                // Always four bytes here, unlike writeColumnMetadataEntryFull, which writes two
                // below VERSION_7_2.
                params[i].userType = reader.readInt();
                params[i].flags = (short) reader.readShort();
                params[i].typeInfo = readTypeInfo(reader, version);
                // text, ntext and image carry the TableName parts, which are skipped
                byte type = params[i].typeInfo.type;
                for (int n = type == 34 || type == 35 || type == 99 ? reader.readByte() : 0; n > 0; n--)
                    TdsValueReader.readUnicodeString(reader);
                params[i].name = TdsValueReader.readShortUnicodeString(reader);
            }
            ColumnMetadata row = new ColumnMetadata();
            row.columns = params;
            return row;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Reads a value that may be a null text-type value. For IMAGE, TEXT and NTEXT, the first byte
     * is peeked: 0 means null. Otherwise the byte is put back and, for the MAX lengths that
     * writeTypeInfo announces, the text pointer and timestamp are skipped before the value is
     * read. Other types go straight to readTypedValue.
     */
    public static Object readValueOrNull(TdsInputStream reader, long version, byte typeId,
                                         Collation collation, int len, short precision, short scale)
            throws TdsException {
        try {
            switch (typeId) {
                case 34:
                case 35:
                case 99:
                    reader.mark();
                    byte textPrtLen = (byte) reader.readByte();
                    // The zero byte stays consumed, because the method returns before the reset.
                    if (textPrtLen == 0)
                        return null;
                    reader.reset();
                    // Only NTEXT announced as 0x7FFFFFFE or TEXT announced as 0x7FFFFFFF skip the
                    // pointer; IMAGE and other lengths go to readTypedValue with the pointer still
                    // in place.
                    if ((typeId == 99 && len == 0x7FFFFFFE) ||
                            (typeId == 35 && len == 0x7FFFFFFF)) {
                        // skip the text pointer and its timestamp
                        skipTextPointer(reader);
                        skipTimestamp(reader);
                    }
                // The text cases fall through to here once any pointer and timestamp are skipped.
                default:
                    return readTypedValue(reader, version, typeId, collation, len,
                            precision, scale);
            }
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Reads a transaction-manager request: header block, two-byte request type, then fields that
     * depend on the type. The header read and the seek come before the try, so their failures
     * reach the caller without being rewrapped. An unknown request type throws, and that exception
     * is rewrapped with code 1.
     */
    public static TransactionManagerRequest readTransactionManagerRequest(TdsInputStream reader,
                                                          long version) throws TdsException {
        AllHeaders headers = null;
        TransactionManagerRequest result = new TransactionManagerRequest();
        headers = readAllHeaders(reader);
        result.headers = headers;
        reader.seek((int) headers.totalLength);
        try {
            result.requestType = (short) reader.readShort();
            switch (result.requestType) {
                case 0:
                case 1:
                    // Types 0 and 1 carry only a payload read with readLongBytes.
                    result.payload = TdsValueReader.readLongBytes(reader);
                    break;
                case 5:
                    // Type 5 carries an isolation level and a transaction name; type 6 carries
                    // nothing.
                    result.isolationLevel = (byte) reader.readByte();
                    result.transactionName = TdsValueReader.readShortUnicodeString(reader);
                    break;
                case 6:
                    break;
                case 7:
                case 8:
                    result.transactionName = TdsValueReader.readShortUnicodeString(reader);
                    result.flags = (byte) reader.readByte();
                    // flag 1 is followed by a new isolation level and name
                    if ((result.flags & 0x01) == 1) {
                        // The second name replaces the one read first, so only the later name is
                        // kept.
                        result.isolationLevel = (byte) reader.readByte();
                        result.transactionName = TdsValueReader.readShortUnicodeString(reader);
                    }
                    break;
                case 9:
                    result.transactionName = TdsValueReader.readShortUnicodeString(reader);
                    break;
                default:
                    throw new TdsException(1, TdsMessages.unknownRequestType(result.requestType));
            }
            return result;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Undoes the password encoding byte by byte: each byte is XORed with PASSWORD_XOR_KEY and its
     * two nibbles are then swapped. Example: 0xB5 XOR 0xA5 is 0x10, and swapping the nibbles gives
     * 0x01. The loop handles two bytes per step, and the result is decoded with the
     * TdsCharsets.PASSWORD charset.
     */
    public static String decodeObfuscatedString(byte[] encoded) throws IOException {
        byte[] decBytes = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i += 2) {
            // Read value from buffer.
            byte temp1 = encoded[i];
            byte temp2 = encoded[i + 1];

            // Reverse obfuscation at byte level.
            temp1 = (byte) (temp1 ^ PASSWORD_XOR_KEY);
            temp2 = (byte) (temp2 ^ PASSWORD_XOR_KEY);

            // Reverse swappping at nibble level.
            temp1 = (byte) ((((temp1 & 0x0F) << 4)) | ((temp1 & 0xFF) >>> 4));
            temp2 = (byte) ((((temp2 & 0x0F) << 4)) | ((temp2 & 0xFF) >>> 4));

            // Assign decoded byte to output buffer.
            decBytes[i] = temp1;
            decBytes[i + 1] = temp2;
        }
        return TdsInputStream.decodeString(decBytes, 0, decBytes.length, TdsCharsets.PASSWORD);
    }

    /**
     * Reads the pointer's length byte and skips that many bytes, 16 for a pointer written by
     * writeTextPointer.
     */
    public static void skipTextPointer(TdsInputStream reader) throws TdsException {
        try {
            reader.skip(reader.readByte());
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Skips the eight timestamp bytes, the count writeTimestamp writes.
     */
    public static void skipTimestamp(TdsInputStream reader) throws TdsException {
        try {
            reader.skip(8);
        } catch (Exception eme) {
            throw new TdsException(0, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Creates a TypeInfo with only the type set, reading nothing.
     */
    private static TypeInfo newColumnInfo(TdsInputStream reader, byte dataType, long version) throws TdsException {
        try {
            TypeInfo colInfo = new TypeInfo();
            colInfo.type = dataType;
            return colInfo;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Creates a TypeInfo with the type and a one-byte length.
     */
    private static TypeInfo newColumnInfoByte(TdsInputStream reader, byte dataType, long version) throws TdsException {
        try {
            TypeInfo colInfo = new TypeInfo();
            colInfo.type = dataType;
            colInfo.length = reader.readByte();
            return colInfo;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Creates a TypeInfo with the type and a two-byte length.
     */
    private static TypeInfo newColumnInfoShort(TdsInputStream reader, byte dataType, long version) throws TdsException {
        try {
            TypeInfo colInfo = new TypeInfo();
            colInfo.type = dataType;
            colInfo.length = reader.readShort();
            return colInfo;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Creates a TypeInfo with the type and a four-byte length.
     */
    private static TypeInfo newColumnInfoInt(TdsInputStream reader, byte dataType, long version) throws TdsException {
        try {
            TypeInfo colInfo = new TypeInfo();
            colInfo.type = dataType;
            colInfo.length = reader.readInt();
            return colInfo;
        } catch (Exception eme) {
            throw new TdsException(1, ErrorFormatter.describe(eme));
        }
    }

    /**
     * Looks up a value length by scale in the scale table for the type: TIMENTYPE at scale 3 gives
     * 4 and DATETIME2NTYPE at scale 7 gives 8. A scale outside 0 to 7 indexes past the table, and
     * an id with no table throws unknownType; the catch turns both into an invalidScale
     * TdsException with code 1.
     */
    private static byte lookupTypeLength(byte dataType, byte length) throws TdsException {
        try {
            switch (dataType) {
                case 41:
                    return TIME_SCALE_LENGTHS[length];
                case 42:
                    return DATETIME2_SCALE_LENGTHS[length];
                case 43:
                    return DATETIMEOFFSET_SCALE_LENGTHS[length];
                default:
                    throw new TdsException(1, TdsMessages.unknownType(dataType));
            }
        } catch (Exception eme) {
            throw new TdsException(1, TdsMessages.invalidScale("TIMENTYPE/DATETIME2NTYPE/DATETIMEOFFSETNTYPE"));
        }
    }
}
