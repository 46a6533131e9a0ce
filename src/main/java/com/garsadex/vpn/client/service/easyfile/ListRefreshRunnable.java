/*
 * Sends the manager's shared list, read at run time, to its listener as a type 1 success.
 */
package com.garsadex.vpn.client.service.easyfile;

class ListRefreshRunnable implements Runnable {

	final BaseFM fm;

	ListRefreshRunnable(BaseFM baseFM) {
		fm = baseFM;
	}

	public void run() {
		fm.mListener.didSuccessWithOperationType(1, fm.list);
	}
}
