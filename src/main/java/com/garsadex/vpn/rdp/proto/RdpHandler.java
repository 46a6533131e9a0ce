/*
 * Handler that runs connection commands on one Looper thread, sending each message type to a
 * method of RdpConn. Connect, disconnect, reconnect, close and rotation first drop queued input,
 * activation and timer messages, so stale work does not run after them.
 */
package com.garsadex.vpn.rdp.proto;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.utils.logger.Log;

public class RdpHandler extends Handler {
	private static final String TAG = "e";
	private RdpConn conn = null;

	public RdpHandler(Looper looper, RdpConn conn) {
		super(looper);
		this.conn = conn;
	}

	/**
	 * Handle an exception reported by the jni layer.
	 */
	private void handleJniError(int errorType) {
		Log.error(TAG, "jni accur exception, type:" + errorType);

		// Type 1 disconnects unless another lifecycle command is queued; type 2 only asks the
		// session manager to refresh; other types are just logged.
		switch (errorType) {
		case 1:
			disconnectIfIdle();
			break;

		case 2:
			releaseResources();
			break;

		default:
			break;
		}
	}

	private void disconnectIfIdle() {
		// clear pending msgs.
		removePendingMessages();

		/*-
		 * if a connect, reconnect or disconnect is already queued,
		 * leave the connection to it.
		 * */
		if (hasMessages(3)
				|| hasMessages(0)
				|| hasMessages(1)) {
			return;
		}

		// change conn status+proceed disconnect.
		conn.changeStatus(1073741824);
		// Setting the status before disconnect lets observers see it while the disconnect runs.
		conn.disconnect();
	}

	private void releaseResources() {
		// refresh session ui.
		RdpSessionManager.getInstance().postRefreshMessage();
	}

	/**
	 * remove all pending msgs if possible.
	 */
	public void removePendingMessages() {
		// Removes timers 20 and 21, input 2 and activation 8 and 9; lifecycle messages 0, 1, 3, 5,
		// 6 and error 14 stay queued.
		removeMessages(20);
		removeMessages(21);

		removeMessages(2);
		removeMessages(8);
		removeMessages(9);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			removePendingMessages();
			conn.connect(msg.arg1);
			break;
		case 3:
			removePendingMessages();
			conn.disconnect();
			break;
		case 1:
			removePendingMessages();
			conn.reconnect(msg.arg1);
			break;
		case 6:
			removePendingMessages();
			conn.close();
			break;
		// Input does not clear the queue, so queued input runs in order.
		case 2:
			conn.sendInput(msg.getData());
			break;
		case 5:
			removePendingMessages();
			conn.switchOrient(msg.arg1, msg.arg2);
			break;
		case 14:
			handleJniError(msg.arg1);
			break;
		case 9:
			conn.onDeactive();
			break;
		case 8:
			conn.onActive();
			break;
		case 13:
			conn.onReQueryConfFinish(msg.getData());
			break;
		case 20:
			conn.onSrapResolutionTimeout();
			break;
		case 21:
			conn.onDrawTrayView();
			break;
		default:
			Log.error(TAG, "rdpconn handle unkown msgtype:" + msg.what);
			break;
		}
	}

}
