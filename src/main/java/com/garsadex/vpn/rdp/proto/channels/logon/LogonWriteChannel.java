/*
 * Abstract base for the logon write side on channel number 4, where subclasses send data when
 * onWriteEvent is called with a type and a Bundle that may be null.
 */
package com.garsadex.vpn.rdp.proto.channels.logon;

import android.os.Bundle;

import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpException;
import com.garsadex.vpn.rdp.proto.channels.BaseChannel;

import java.io.UnsupportedEncodingException;

public abstract class LogonWriteChannel extends BaseChannel {
	public LogonWriteChannel(RdpConn conn) {
		super(4, conn);
	}

	public abstract void onWriteEvent(int type, Bundle msg) throws RdpException,
			UnsupportedEncodingException;
}
