package com.garsadex.vpn.client.service.mdm;

/** What the network thread hands the worker thread: the server's answer to a command reply, or to an alert. */
public class MdmMessage {
	public static final int RECEIVE_DEVICE_POLICY = 4096;
	public static final int RECEIVE_ALERT_RESULT = 4097;
}
