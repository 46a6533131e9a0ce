/*
 * Thread that closes a connect task's socket, so detach returns without waiting for the close.
 */
package com.garsadex.vpn.rdp.proto;

class SocketCloser extends Thread {
	final RdpConnectTask task;

	SocketCloser(RdpConnectTask task) {
		super();
		this.task = task;
	}

	@Override
	public void run() {
		if (task.socket != null) {
			task.socket.close();
		}
	}

}
