/*
 * Base for virtual channels on a connection. Subclasses decode incoming messages in
 * processMessage. Outgoing bytes go to the connection tagged with this channel's id, and the
 * connection's result is returned as the send result.
 */
package com.garsadex.vpn.rdp.proto.channels;

import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpException;
import com.garsadex.vpn.rdp.proto.RdpPacket;

import java.io.UnsupportedEncodingException;

public abstract class BaseChannel {

    public RdpConn conn = null;
    protected int channelId = 0;

    public BaseChannel(int channelId, RdpConn conn) {
        this.channelId = channelId;
        this.conn = conn;
    }

    public abstract void processMessage(int msgType, RdpPacket packet)
            throws RdpException, UnsupportedEncodingException;

    public boolean sendPacket(RdpPacket packet) {
        // The packet's capacity, not a count of written bytes, is passed on as the size to send.
        return sendData(packet.getBuffer(), packet.getCapacity());
    }

    public boolean sendData(byte[] data, int size) {
        return conn.sendVCPacket(channelId, data, size);
    }
}
