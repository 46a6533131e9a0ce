package com.garsadex.vpn.rdp.rapp;

/**
 * The Rapp query's fixed parts: the header length, the key that masks the records, and the handshake records
 * (TLS-shaped: type, 03 01, length, then the body) that the client and the gateway exchange before the query.
 */
public class RappConstants
{
    /** "_@RemoteApp@", op, version, flag, reserved, body length. */
    public static final int HEADER_LENGTH = 26;

    public static final byte[] XOR_KEY = "RemoteAppQueryMask".getBytes();

    public static final byte[] CLIENT_HELLO = record(0x16, 48, "client hello");

    public static final byte[] CLIENT_KEY_EXCHANGE = record(0x16, 48, "client key exchange");

    public static final byte[] CLIENT_FINISHED = record(0x14, 16, "client finished");

    /** TWFID at 44..59, client random at 60..75. */
    public static final byte[] TWFID_HELLO = record(0x16, 76, "vdi hello");

    /** Server random at 90..105. */
    public static final byte[] SERVER_HELLO = record(0x16, 106, "vdi server hello");

    /** Client random at 11..42. */
    public static final byte[] KEY_EXCHANGE = record(0x16, 43, "vdi key");

    private static byte[] record(int type, int size, String name)
    {
        byte[] b = new byte[size];
        b[0] = (byte) type;
        b[1] = 3;
        b[2] = 1;
        b[3] = (byte) ((size - 5) >> 8);
        b[4] = (byte) (size - 5);
        byte[] text = name.getBytes();
        System.arraycopy(text, 0, b, 5, Math.min(text.length, 6));
        return b;
    }
}
