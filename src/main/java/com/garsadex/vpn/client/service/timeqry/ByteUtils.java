package com.garsadex.vpn.client.service.timeqry;

/**
 * Tool kit for byte operation
 */
public final class ByteUtils {

    /**
     * convert data form byte type to int type (big endian)
     * @param src  -- source data by byte type
     */
    public static int bytesToInt(byte[] src) {
        final int LEN_VBLEN = 4;

        int result = 0;

        for (int n = 0; n < LEN_VBLEN - 1; n++) {
            // negative bytes are taken as unsigned
            if (src[n] < 0) {
                result += 0x100;
            }
            result = (result + src[n]) * 0x100;
        }
        if (src[LEN_VBLEN - 1] < 0) {
            result += 0x100;
        }
        return result + src[LEN_VBLEN - 1];
    }

    /**
     * convert data form byte type to int type
     * @param src  -- source data by byte type
     * @param start -- start position
     * @param length -- number of bytes
     */
    public static int bytesToInt(byte[] src, int start, int length) {
        byte[] dst = new byte[length];
        System.arraycopy(src, start, dst, 0, length);
        return bytesToInt(dst);
    }

    /**
     * convert data form int type to byte type
     * @param src -- source data
     */
    public static byte[] intToBytes(int src) {
        final int LEN_16 = 16;
        final int LEN_VBLEN = 4;
        final int LEN_24 = 24;

        byte[] result = new byte[LEN_VBLEN];

        result[LEN_VBLEN - 1] = (byte) ((src) & 0xff);
        result[LEN_VBLEN - 2] = (byte) ((src >> LEN_VBLEN * 2) & 0xff);
        result[LEN_VBLEN - 3] = (byte) ((src >> LEN_16) & 0xff);
        result[0] = (byte) ((src >> LEN_24) & 0xff);
        return result;
    }

    /**
     * convert data form byte type to long type (big endian)
     * @param src -- source data
     */
    public static long bytesToLong(byte[] src) {
        final int LEN_VBLEN = 8;

        long result = 0;

        for (int n = 0; n < LEN_VBLEN - 1; n++) {
            // negative bytes are taken as unsigned
            if (src[n] < 0) {
                result += 0x100L;
            }
            result = (result + src[n]) * 0x100L;
        }
        if (src[LEN_VBLEN - 1] < 0) {
            result += 0x100L;
        }
        return result + src[LEN_VBLEN - 1];
    }

    /**
     * convert data form byte type to long type
     * @param src -- source data
     * @param start -- start position
     * @param length -- number of bytes
     */
    public static long bytesToLong(byte[] src, int start, int length) {
        final int LEN_VBLEN = 8;
        byte[] dst = new byte[LEN_VBLEN];
        System.arraycopy(src, start, dst, 0, length);
        return bytesToLong(dst);
    }

}
