/*
 * Runnable that creates a new ClipboardChannel for the connection when it has none or when
 * isRappOrRdocOrSdeskOrVdesk is true, replacing any existing channel.
 */
package com.garsadex.vpn.rdp.proto;

import com.garsadex.vpn.rdp.proto.channels.clipboard.ClipboardChannel;

class ClipboardInitTask implements Runnable {
	final RdpConn conn;

	ClipboardInitTask(RdpConn con) {
		this.conn = con;
	}

	@Override
	public void run() {
		if ((conn.clipboardVChannel == null) || conn.isRappOrRdocOrSdeskOrVdesk()) {
			conn.clipboardVChannel = new ClipboardChannel(conn);
		}
	}
}
