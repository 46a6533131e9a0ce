/*
 * Sends the user's credentials on the logon write channel. LogonResponseChannel calls onWriteEvent
 * with type 61552 once the server reports it is ready. sendLogonInfo then builds a fixed-size
 * packet and throws RdpException if sending fails. Any other type is logged, and any incoming
 * packet raises an exception.
 */
package com.garsadex.vpn.rdp.proto.channels.logon;

import android.os.Bundle;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpException;
import com.garsadex.vpn.rdp.proto.RdpPacket;

import java.io.UnsupportedEncodingException;

/**
 * 发送登入信息
 * 
 */
public class LogonInfoChannel extends LogonWriteChannel {

	private static final String TAG = "d";

	public LogonInfoChannel(RdpConn conn) {
		super(conn);
	}

	protected void sendLogonInfo() throws RdpException, UnsupportedEncodingException {

		Log.debug(TAG, "RAPP_LOGON_CMTC_LOGON_INFO =>");
		// The sizes add up to 736 = 2 (short) + 4 + 4 + 726, where 726 = 363 + 97 + 266 for the
		// username, password and domain fields.
		RdpPacket p = new RdpPacket(736);
		p.writeShortBe(61552);
		p.writeIntBe(0);
		// length of the user name, password and domain fields
		p.writeIntBe(726);
		p.writeUtf8String(conn.options.username, 363);
		p.writeUtf8String(conn.options.password, 97);
		p.writeUtf8String(conn.options.domain, 266);
		p.markEnd();

		if (!sendPacket(p)) {
			throw new RdpException("send RAPP_LOGON_CMTC_LOGON_INFO failed.");
		}
	}

	@Override
	public void onWriteEvent(int channelMsgType, Bundle msg) throws RdpException,
			UnsupportedEncodingException {
		switch (channelMsgType) {
		case 61552:
			sendLogonInfo();
			break;
		default:
			Log.warn(TAG, "unexpected channel msg type " + Integer.toHexString(channelMsgType));
			break;
		}
	}

	@Override
	public void processMessage(int channelMsgType, RdpPacket p) throws RdpException {
		throw new RdpException("RAPP logon write channel received unexpected packet!");
	}
}
