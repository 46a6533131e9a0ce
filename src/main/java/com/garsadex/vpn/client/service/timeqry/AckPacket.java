/*
 * Wraps a fixed 572-byte buffer that a caller fills through getData, then reads header fields at
 * fixed offsets: a four-byte magic word, type, timeout, a 16-byte session id, limit, interval and
 * two 8-byte values. Multi-byte fields are decoded with ByteUtils.
 */
package com.garsadex.vpn.client.service.timeqry;

/**
 * packet receive from AS
 */
public class AckPacket {
    // receive data buffer
    private byte[] data = null;
    static final int MAX_HEADER_LEN = 572;
    // fixed header length, extend data follows it
    static final int HEADER_LEN = 60;
    static final int POS_TYPE = 4;
    static final int POS_TIMEOUT = 12;
    static final int POS_SESSIONID = 16;
    static final int POS_LIMIT = 32;
    static final int POS_INTERVAL = 36;
    static final int LEN_VBLEN = 4;
    static final int POS_VBLEN = 56;
    static final int POS_TIME_A = 40;
    static final int POS_TIME_B = 48;

    public AckPacket() {
        data = new byte[MAX_HEADER_LEN];
    }

    /**
     * magic word check "ACKQ"
     */
    public boolean isValid() {
        // Only the first four bytes are checked, so a freshly built, still all-zero packet is
        // invalid.
        return data[0] == 'A' && data[1] == 'C' && data[2] == 'K' && data[3] == 'Q';
    }

    public int getType() {
        return ByteUtils.bytesToInt(data, POS_TYPE, 4);
    }

    public int getTimeout() {
        return ByteUtils.bytesToInt(data, POS_TIMEOUT, LEN_VBLEN);
    }

    /**
     * get session id info from packet
     */
    public String getSessionId() {
        // Bytes 16 to 31 (32 - 16 = 16 bytes) decode with the platform default charset, without
        // trimming.
        return new String(data, POS_SESSIONID, POS_LIMIT - POS_SESSIONID);
    }

    public int getLimit() {
        return ByteUtils.bytesToInt(data, POS_LIMIT, LEN_VBLEN);
    }

    public int getInterval() {
        return ByteUtils.bytesToInt(data, POS_INTERVAL, LEN_VBLEN);
    }

    public long getSeqA() {
        return ByteUtils.bytesToLong(data, POS_TIME_A, 8);
    }

    public long getSeqB() {
        return ByteUtils.bytesToLong(data, POS_TIME_B, 8);
    }

    /**
     * Returns the live buffer rather than a copy, so bytes written into it become what every
     * getter reads.
     */
    public byte[] getData() {
        return data;
    }
}
