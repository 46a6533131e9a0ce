/*
 * Background thread that runs one connection attempt. It sets a connecting status, opens the
 * session through conn.ngs with a timeout, and runs its loop until that ends. It then reports a
 * final status to the listener.
 */
package com.garsadex.vpn.rdp.proto;

import android.graphics.Bitmap;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.utils.logger.Log;

class ConnectThread extends Thread {
	final RdpConn conn;
	final int timeout;

	ConnectThread(RdpConn con, String name, int timeout) {
		super(name);
		this.conn = con;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		// reported to the listener unless the loop delivers its own result
		int status = 1073741824;
		try {
			conn.changeStatus(536870912);

			// A timeout of zero or less falls back to 30000; if ngsConnect returns false the loop
			// is skipped and the initial status is reported.
			if (conn.ngs.ngsConnect(this.timeout > 0 ? this.timeout : 30000)) {
				if ((conn.options.rcType == 1)
						|| (conn.options.rcType == 4)) {
					conn.changeStatus(268435456);

				}

				Bitmap bitmap = conn.getBitmap();
				status = conn.processLoopResult(conn.ngs.ngsLoop(bitmap));
			}
		} catch (Exception ex) {
			Log.warn(RdpConn.TAG, "rdpConn exception", ex);
		} catch (OutOfMemoryError oome) {
			Log.warn(RdpConn.TAG, "rdpConn out of memory error", oome);
			RdpSessionManager.getInstance().postRefreshMessage();
		} finally {
			// Runs after success, exceptions and out-of-memory alike, so a set listener receives
			// one final status for each run.
			if (conn.rdpConnListener != null) {
				conn.rdpConnListener.onStatusChanged(status);
			}
		}
	}
}
