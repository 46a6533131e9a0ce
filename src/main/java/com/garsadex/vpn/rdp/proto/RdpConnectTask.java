/*
 * Runnable for one connection setup on its own socket: connect, protocol handshake, session init
 * and reply parsing, in that order. It posts stage progress and then the final bundle to a
 * Handler. detach lets a caller stop receiving messages and closes the socket on another thread,
 * which unblocks a pending read.
 */
package com.garsadex.vpn.rdp.proto;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.rdp.RdpSessionConfig;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.IOException;

class RdpConnectTask implements Runnable {

	RdpSocket socket = null;
	final RdpProtocol protocol;
	private Bundle bundle = null;
	private RdpSessionConfig connInfo = null;
	private Handler handler = null;

	public RdpConnectTask(RdpProtocol protocol, Bundle bundle,
			RdpSessionConfig connInfo, Handler handler) {
		this.protocol = protocol;
		this.socket = null;
		this.bundle = null;
		this.connInfo = null;
		this.handler = null;

		this.socket = new RdpSocket();
		this.bundle = bundle;
		this.connInfo = connInfo;
		this.handler = handler;
	}

	/**
	 * Posts what=1 with arg1 = 553648128 + stage, so stages 0, 1 and 2 give consecutive codes;
	 * nothing is posted once the handler is detached.
	 */
	private void sendResult(int initStage) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = 553648128 + initStage;
		msg.obj = null;
		msg.setData(bundle);
		// Read into a local once because detach may null the field from another thread.
		Handler h = handler;
		if (h != null) {
			h.sendMessage(msg);
		}
	}

	private void sendConfig(Bundle bundle) {
		Message msg = Message.obtain();
		// RdpHandler routes what=13 to conn.onReQueryConfFinish.
		msg.what = 13;
		msg.setData(bundle);
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	public void detach(Handler handler) {
		if (handler != null) {
			// Only the handler that started the task is cleared; a null or different handler still
			// leads to the socket being closed.
			if (handler.equals(this.handler)) {
				this.handler = null;
			}
		}
		new SocketCloser(this).start();
	}

	@Override
	public void run() {
		int rcid = bundle.getInt("rcid");
		boolean rdpEnable = bundle.getBoolean("useRdp", false);
		Log.info(RdpProtocol.TAG, "jsmith bundle.getBoolean = " + rdpEnable);

		try {
			sendResult(0);
			socket.connect(connInfo.getServerAddress());
			sendResult(1);
			protocol.exchangeHandshake(socket, connInfo);

			sendResult(2);
			protocol.sendSessionInit(socket, connInfo, rcid, rdpEnable);
			protocol.handshake(bundle, socket, connInfo, handler);

		} catch (IOException ioe) {
			Log.error(RdpProtocol.TAG, "IOException", ioe);
		} catch (RdpException rdpe) {
			Log.error(RdpProtocol.TAG, "RdpException", rdpe);
		}

		catch (Exception e) {
			Log.error(RdpProtocol.TAG, "Exception", e);
		} finally {
			// The bundle is posted even after a failure; if the reply never arrived it still holds
			// the "error" value preset by startAsync.
			sendConfig(bundle);
			socket.close();
		}

	}

}
