/*
 * Builds each outgoing RemoteApp packet and sends it with sendPacket; dispatchCommand maps a
 * command id to its builder. Every packet is little-endian: a 2-byte command, a 4-byte field (0,
 * or the tray window handle for mouse events), a 4-byte body length, then the body, so each buffer
 * is 10 plus the body length, e.g. 30 = 10 + 20 for server info.
 */
package com.garsadex.vpn.rdp.proto.channels.remoteapp;

import android.os.Bundle;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpPacket;
import com.garsadex.vpn.rdp.proto.event.TrayIcon;

import java.io.UnsupportedEncodingException;

/**
 * <pre>
 *
 *   Pack current data into RDP packet and write to channel
 *
 * </pre>
 */
public class RemoteAppWriteChannelImpl extends RemoteAppWriteChannel {

	public RemoteAppWriteChannelImpl(RdpConn conn) {
		super(conn);
	}

	@Override
	protected void sendInit() {
		// The init packet has no variable content, so it is built once and the same object is
		// resent on each call.
		if (cachedPacket == null) {
			cachedPacket = new RdpPacket(10);
			cachedPacket.writeShortLe(61488);
			cachedPacket.writeIntLe(0);
			cachedPacket.writeIntLe(0); // message body length
			cachedPacket.markEnd();
		}
		sendPacket(cachedPacket);
	}

	@Override
	protected void sendAppLaunch(Bundle options) throws UnsupportedEncodingException {
		// Check server connection.
		if ((conn.getStatus() & 0x10000000) == 0) {
			Log.warn(TAG, "remote server has not ready");
			return;
		}

		int rcid = options.getInt("rcid");
		String apppath = options.getString("apppath");
		String appparam = options.getString("appparam");
		int svpnId = options.getInt("svpnid");

		// 1018 = 10-byte header + 1008 body: rcid, zero, 260-byte path, 720-byte parameters, svpn
		// id, 16-byte session key.
		RdpPacket packet = new RdpPacket(1018);
		byte[] sessionKey = conn.csService.getCertificateBytes();

		packet.writeShortLe(61440);
		packet.writeIntLe(0);
		packet.writeIntLe(0x3f0); // message body length

		packet.writeIntLe(rcid); // rc id
		packet.writeIntLe(0x00000000);

		packet.writeUtf8String(apppath, 260);
		packet.writeUtf8String(appparam, 720);
		packet.writeIntLe(svpnId);
		// The first 16 certificate bytes are copied at the current position and skip then moves
		// past them, so the array must hold at least 16 bytes.
		packet.copyIn(sessionKey, 0, packet.getPosition(), 16); // session key
		packet.skip(16);

		packet.markEnd();
		sendPacket(packet);		
	}
	
	@Override
	protected void sendResize() {
		RdpPacket packet = new RdpPacket(26);
		packet.writeShortLe(61441);
		packet.writeIntLe(0);
		packet.writeIntLe(16); // message body length
		
		packet.writeIntLe(0);
		packet.writeIntLe(0);
		packet.writeIntLe(conn.options.width); // screen width in pixels
		// Height is reduced by 22 pixels, the same value sent as the y field of mouse events.
		packet.writeIntLe(conn.options.height-22);	// screen height in pixels
		packet.markEnd();
		sendPacket(packet);
	}

	@Override
	protected void sendMouseEvent(TrayIcon icon, int action, int x0, int y0) {
		RdpPacket packet = new RdpPacket(30);
		packet.writeShortLe(61457);
		packet.writeIntLe(icon.getHwnd());
		packet.writeIntLe(20); // payload size
		
		packet.writeIntLe(icon.getCallback());
		packet.writeIntLe(icon.getNid()); // Notify id
		packet.writeIntLe(action);
		packet.writeIntLe(x0);
		// y0 is not sent; the y field is always the screen height minus 22.
		packet.writeIntLe(conn.options.height-22);
		packet.markEnd();
		sendPacket(packet);
	}

	@Override
	protected void sendServerInfo() {
		RdpPacket packet = new RdpPacket(30);
		packet.writeShortLe(61166);
		packet.writeIntLe(0);
		packet.writeIntLe(20); // message body length

		packet.writeShortLe(2);
		packet.writeAsciiString(conn.csService.getHostName(), 16);
		packet.writeShortLe(1);
		packet.markEnd();
		sendPacket(packet);
	}

	@Override
	protected void sendCapabilities() {
		RdpPacket packet = new RdpPacket(10);
		packet.writeShortLe(61519);
		packet.writeIntLe(0);
		packet.writeIntLe(0x00000000); // message body length
		packet.markEnd();
		sendPacket(packet);
	}

	@Override
	protected void sendRetainTime() {
		RdpPacket packet = new RdpPacket(38);

		byte[] sessionKey = conn.csService.getCertificateBytes();
		packet.writeShortLe(61505);
		packet.writeIntLe(0);
		packet.writeIntLe(0x001c); // message body length

		packet.writeIntLe(9);
		packet.writeIntLe(conn.options.retainTime); // client - retain time
		packet.writeIntLe(0);
		packet.copyIn(sessionKey, 0, packet.getPosition(), 16); // session key
		packet.skip(16);

		packet.markEnd();
		sendPacket(packet);
	}

	@Override
	protected void sendLogoff() {
		RdpPacket packet = new RdpPacket(10);
		packet.writeShortLe(61455);
		packet.writeIntLe(0);
		packet.writeIntLe(0x00000000); // message body length
		packet.markEnd();
		sendPacket(packet);
	}

	@Override
	public boolean dispatchCommand(int cmdId, Bundle options) {
		// Any exception, including one from a null Bundle for 61440 or 61457, is logged and
		// returned as false; the receive channel passes null only for commands whose senders read
		// no options.
		try {
			switch (cmdId) {
			case 61166:
			// 65535 also sends server info, which is how the init-ready handshake asks for it.
			case 65535:
				sendServerInfo();
				break;

			case 61440:
				sendAppLaunch(options);
				break;

			case 61441:
				sendResize();
				break;

			case 61455:
				sendLogoff();
				break;

			case 61457:
				handleTouch(options.getInt("flags"),
						options.getInt("param1"), options.getInt("param2"));
				break;

			case 61488:
				sendInit();
				break;

			case 61505:
				sendRetainTime();
				break;

			case 61519:
				sendCapabilities();
				break;

			default:
				Log.warn(TAG, "unexpected channel msg type "
						+ Integer.toHexString(cmdId));
				break;
			}
		} catch (Exception ex) {
			Log.error(TAG, "Failed sending VChannel message.", ex);

			return false;
		}
		
		return true;
	}
}
