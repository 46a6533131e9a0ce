/*
 * Abstract base for the logon read side, tied to channel number 3.
 */
package com.garsadex.vpn.rdp.proto.channels.logon;

import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.channels.BaseChannel;

public abstract class LogonChannel extends BaseChannel {
	public LogonChannel(RdpConn conn) {
		super(3, conn);
	}
}
