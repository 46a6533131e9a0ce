/*
 * Base for the write-only RemoteApp channel: subclasses turn command ids into outgoing packets
 * through dispatchCommand and the abstract send methods, and any incoming packet is rejected with
 * an exception. It also maps touches on the tray strip to a tray icon and a mouse code for
 * sendMouseEvent.
 */
package com.garsadex.vpn.rdp.proto.channels.remoteapp;

import android.os.Bundle;

import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpException;
import com.garsadex.vpn.rdp.proto.RdpPacket;
import com.garsadex.vpn.rdp.proto.channels.BaseChannel;
import com.garsadex.vpn.rdp.proto.event.TrayIcon;

import java.io.UnsupportedEncodingException;

public abstract class RemoteAppWriteChannel extends BaseChannel {
	protected static final String TAG = "e";

	/**
	 * Starts 500 ms in the past so the first tap is always sent as a single click.
	 */
	protected long lastTapTime = -500L;
	protected RdpPacket cachedPacket = null;

	public RemoteAppWriteChannel(RdpConn conn) {
		super(2, conn);
	}

	public abstract boolean dispatchCommand(int command, Bundle options);

	protected abstract void sendInit() throws RdpException;
	protected abstract void sendAppLaunch(Bundle options)
			throws RdpException, UnsupportedEncodingException;
	protected abstract void sendResize() throws RdpException;
	protected abstract void sendServerInfo() throws RdpException;
	protected abstract void sendCapabilities() throws RdpException;
	protected abstract void sendRetainTime() throws RdpException;
	protected abstract void sendLogoff() throws RdpException;

	protected abstract void sendMouseEvent(TrayIcon icon, int translatedAction,
			int x, int y) throws RdpException;

	@Override
	public void processMessage(int msgType, RdpPacket packet) throws RdpException {
		throw new RdpException("RAPP write channel received unexpected packet!");
	}

	protected void handleTouch(int action, int x0, int y0) throws RdpException {
		// Icons are counted from the right edge after a 10-pixel margin: width 800 and x0 770 give
		// iconX 20 and icon 0, x0 750 gives 40 and icon 1. Division truncates toward zero, so
		// iconX from -21 to 21 gives index 0.
		int iconX = conn.options.width - 10 - x0;
		int icon = iconX / 22; // tray icons are 22 pixels wide

		if (icon < 0 || icon >= conn.getTrayCount()) {
			return;
		}

		TrayIcon i = (TrayIcon) conn.tray.get(icon);
		int translatedAction = 0;

		switch (action) {
		case 36864:
			long now = System.currentTimeMillis();
			// a second tap within 500 ms counts as a double click
			if (now - lastTapTime < 500L) {
				translatedAction = 515;
			} else {
				translatedAction = 513;
			}

			sendMouseEvent(i, translatedAction, x0, y0);

			// Updated after sending, so each tap is compared with the one just before it.
			lastTapTime = now;
			break;
		case 40960:
			sendMouseEvent(i, 516, x0, y0);
			break;
		case 4096:
			sendMouseEvent(i, 514, x0, y0);
			break;
		case 8192:
			sendMouseEvent(i, 517, x0, y0);
			break;
		}
	}
}
