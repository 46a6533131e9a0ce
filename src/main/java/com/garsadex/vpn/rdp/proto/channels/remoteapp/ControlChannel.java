/*
 * Handles remote-app control messages. Each packet starts with a little-endian total length and a
 * reserved int, and the type then selects the action. Type 0 sets a status, sends two commands and
 * starts the heartbeat. Types 2 and 3 ask comWriteVChannel to launch the configured app, and type
 * 2 does so only once, while newRapp is set. Type 96 resets the missed-beat count, and types 48,
 * 49 and 65 update tray icons or the soft keyboard.
 */
package com.garsadex.vpn.rdp.proto.channels.remoteapp;

import android.os.Bundle;

import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpPacket;

public class ControlChannel extends HeartbeatChannel{
	protected static final String TAG = "c";

	public ControlChannel(RdpConn conn) {
		super(conn);
	}

	@Override
	public void processMessage(int channelMsgType, RdpPacket p){
		int totalLen = p.readIntLe();
		p.readIntLe(); // reserved
		switch (channelMsgType) {
		case 0:
			conn.changeStatus(268435456);
			conn.comWriteVChannel.dispatchCommand(61166, (Bundle) null);
			conn.comWriteVChannel.dispatchCommand(61441, (Bundle) null);
			startHeartbeat();
			break;
		case 2:
			// Clearing the flag after sending stops later type-2 messages from launching the app
			// again.
			if (conn.options.newRapp) {
				Bundle data = new Bundle();
				data.putInt("rcid", conn.options.rcId);
				data.putString("apppath", conn.options.apppath);
				data.putString("appparam", conn.options.appparam);
				data.putInt("svpnid", conn.options.svpnId);

				conn.comWriteVChannel.dispatchCommand(61440, data);
				conn.options.newRapp = false;//reset
			}
			break;
		case 48:
			onDataPacket(p, totalLen);
			break;
		case 49:
			onKeyboardState(p);
			break;
		case 65:
			onTrayEvent(p);
			break;
		case 3:
			Bundle data = new Bundle();
			data.putInt("rcid", conn.options.rcId);
			data.putString("apppath", conn.options.apppath);
			data.putString("appparam", conn.options.appparam);
			data.putInt("svpnid", conn.options.svpnId);
			conn.comWriteVChannel.dispatchCommand(61440, data);
			break;
		case 96:
			// Each type-96 reply resets the count that HeartbeatTask raises, which keeps it below
			// the disconnect threshold.
			missedBeats = 0;
			break;
		case 61455:
			conn.changeStatus(1073741825);
			break;
		case 61166:
			conn.comWriteVChannel.dispatchCommand(61505, (Bundle) null);
			conn.comWriteVChannel.dispatchCommand(61519, (Bundle) null);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDataPacket(RdpPacket p, int totalLen) {
		// The layout is a 4-byte server id, a 1-byte op code, left, top, 4 unknown bytes, 128
		// skipped bytes, and then a length-prefixed block of bitmap info.
		int serverId = p.readIntLe();
		int opsCode = p.readUnsignedByte();
		int left = p.readIntLe();
		int top = p.readIntLe();
		p.skip(4); //unknown field
		p.skip(128);
		int tplLen = p.readIntLe(); // TypeDataLength
		// Returns before the op code is looked at, so op 2 (remove) also needs a positive length.
		if (tplLen <= 0) {
			return;
		}
		byte[] bmInfo = new byte[tplLen];
		p.copyOut(bmInfo, 0, p.getPosition(), tplLen);
		p.skip(tplLen);

		switch (opsCode) {
		case 0:
		case 1:
			conn.tray.addOrUpdate(conn, totalLen, serverId, left, top, bmInfo);
			break;
		case 2:
			conn.tray.removeIcon(conn, totalLen, left);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onTrayEvent(RdpPacket data) {
		int svrid = data.readIntLe();
		@SuppressWarnings("unused")
		int contentLen = data.readIntLe();

		conn.tray.removeByPid(conn, svrid);
	}

	@Override
	protected void onKeyboardState(RdpPacket data) {
		// Returns without reading the three ints that follow.
		if (!conn.options.autoKeyboard) {
			return;
		}
		int state = data.readIntLe();
		int cursorX = data.readIntLe();
		int cursorY = data.readIntLe();

		// A state of 0 is passed as true.
		conn.showSoftInput(cursorX, cursorY, state == 0);
	}
}
