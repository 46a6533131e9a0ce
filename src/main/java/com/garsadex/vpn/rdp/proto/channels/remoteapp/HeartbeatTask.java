/*
 * Each run sends command 61488 and counts one missed beat; once the count passes 6, the task calls
 * posDisconnect.
 */
package com.garsadex.vpn.rdp.proto.channels.remoteapp;

import android.os.Bundle;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.TimerTask;

class HeartbeatTask extends TimerTask {
	final HeartbeatChannel channel;

	HeartbeatTask(HeartbeatChannel controlChannel) {
		channel = controlChannel;
	}

	@Override
	public void run() {
		channel.conn.comWriteVChannel.dispatchCommand(61488, (Bundle) null);
		channel.missedBeats++;
		// With the 10 s period and no reply, the first run counts 1 at 10 s and the seventh counts
		// 7 at about 70 s, which triggers the disconnect.
		if (channel.missedBeats > 6) {
			if (2 >= Log.level) {
				Log.info(HeartbeatChannel.TAG, "1m do not to receive heart beat response, and begin to pos disconnect.");
			}
			channel.conn.posDisconnect();
		}
	}
}
