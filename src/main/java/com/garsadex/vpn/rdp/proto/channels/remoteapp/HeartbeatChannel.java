/*
 * Abstract base on channel number 1 for control channels that keep a heartbeat. startHeartbeat
 * resets missedBeats and schedules a HeartbeatTask on conn.timer every 10 s after a 10 s delay.
 * Subclasses reset missedBeats when the server answers, and stopHeartbeat cancels the task.
 * Subclasses also supply processMessage and the handlers for data, tray and keyboard packets.
 */
package com.garsadex.vpn.rdp.proto.channels.remoteapp;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpPacket;
import com.garsadex.vpn.rdp.proto.channels.BaseChannel;

import java.util.TimerTask;

abstract public class HeartbeatChannel extends BaseChannel {

	static final String TAG = "a";
	/**
	 * Raised on the timer's thread and reset during message handling.
	 */
	protected volatile int missedBeats = 0;
	private TimerTask heartbeatTask = null;

	public HeartbeatChannel(RdpConn conn) {
		super(1, conn);
	}

	public void startHeartbeat() {
		if (1 >= Log.level) {
			Log.debug(TAG, "rdp start heart beat.");
		}
		missedBeats = 0;
		heartbeatTask = new HeartbeatTask(this);
		conn.timer.scheduleAtFixedRate(heartbeatTask, 10000L, 10000L);
	}

	/**
	 * Handle control messages
	 * 
	 * @param channelMesageType
	 *            the message type
	 * @param p
	 *            the packet content
	 */
	@Override
	abstract public void processMessage(int channelMesageType, RdpPacket p);

	abstract protected void onDataPacket(RdpPacket tdi, int totalLen);

	public void stopHeartbeat() {
		if (1 >= Log.level) {
			Log.debug(TAG, "rdp stop heart beat.");
		}
		if (heartbeatTask != null) {
			heartbeatTask.cancel();
			heartbeatTask = null;
		}
	}

	abstract protected void onTrayEvent(RdpPacket data);

	abstract protected void onKeyboardState(RdpPacket data);
}
