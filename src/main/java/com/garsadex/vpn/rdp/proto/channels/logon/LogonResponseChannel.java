/*
 * Reads logon replies from the server. Each packet starts with two big-endian ints, rc and id,
 * which are read and dropped before dispatching on the type. Type 0 marks the connection
 * unrecoverable and triggers sending of the logon info. Type 160 maps a nonzero state to a
 * connection status, type 161 reports an error code and text, and type 162 is ignored.
 */
package com.garsadex.vpn.rdp.proto.channels.logon;

import android.os.Bundle;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpException;
import com.garsadex.vpn.rdp.proto.RdpPacket;

import java.io.UnsupportedEncodingException;

/**
 * 读取Rapp请求返回
 * 
 */
public class LogonResponseChannel extends LogonChannel {

	private static final String TAG = "b";

	public LogonResponseChannel(RdpConn conn) {
		super(conn);
	}

	@Override
	public void processMessage(int channelMsgType, RdpPacket p)
			throws RdpException, UnsupportedEncodingException {
		// These two reads move the position past the header so that the type handlers read their
		// payload.
		@SuppressWarnings("unused")
		int rc = p.readIntBe();
		@SuppressWarnings("unused")
		int id = p.readIntBe();
		switch (channelMsgType) {
		case 0:
			Log.debug(TAG, "<= RAPP_LOGON_CMTS_INIT_READY");
			conn.unrecoverable(true);
			conn.logonWriteVChannel.onWriteEvent(61552, (Bundle) null);
			break;
		case 160:
			Log.debug(TAG, "<= RAPP_LOGON_CMTS_LOGON_STATE");
			int value = p.readIntBe();
			p.skip(4);
			if (0 != value) {
				// A value of 1 gives status 553648133 and a value of 3 gives 553648135, while 0
				// leaves the status unchanged.
				conn.changeStatus(value - 1 + 553648133);
			}
			break;
		case 162:
			break;
		case 161:
			Log.debug(TAG, "<= RAPP_LOGON_CMTS_LOGON_ERROR");
			int errCode = p.readIntBe();
			// The message is always read as a fixed 512 bytes from the current position, and that
			// whole block is decoded as UTF-8.
			byte[] buffer = new byte[512];
			p.copyOut(buffer, 0, p.getPosition(), buffer.length);
			p.skip(buffer.length);
			String errMessage = new String(buffer, "utf-8");
			conn.logonError(errCode, errMessage);
			break;
		default:
			Log.warn(TAG, "unexpected channel msg type " + Integer.toHexString(channelMsgType));
			break;
		}
	}
}
