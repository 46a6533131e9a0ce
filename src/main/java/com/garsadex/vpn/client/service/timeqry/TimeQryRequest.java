package com.garsadex.vpn.client.service.timeqry;

/**
 * date packet info assemble
 */
public class TimeQryRequest {

    static final int LEN_BUILD = 28;
    private byte[] packet = null;

    /**
     * fill the magic code "TIMQ"
     */
    public TimeQryRequest() {
        packet = new byte[LEN_BUILD];
        packet[0] = 'T';
        packet[1] = 'I';
        packet[2] = 'M';
        packet[3] = 'Q';
    }

    /**
     * convert date packet into format send to AS
     * @param type -- request type
     * @param timeStamp -- time stamp
     * @param twfId -- session id
     */
    public byte[] buildPacket(int type, int timeStamp, byte[] twfId) {
        final int LEN_TWFID = 16;
        final int POS_TYPE = 4;
        final int POS_TIME = 8;
        final int POS_TWFID = 12;

        byte[] tmp = null;

        // set type
        tmp = ByteUtils.intToBytes(type);
        System.arraycopy(tmp, 0, packet, POS_TYPE, tmp.length);

        // set time stamp
        tmp = ByteUtils.intToBytes(timeStamp);
        System.arraycopy(tmp, 0, packet, POS_TIME, tmp.length);

        // set twfId
        System.arraycopy(twfId, 0, packet, POS_TWFID,
                (twfId.length < LEN_TWFID ? twfId.length : LEN_TWFID));

        return packet;
    }
}
