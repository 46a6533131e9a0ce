/*
 * Passes an operation type and its result object to the recent-files manager's listener when run,
 * doing nothing if that listener is null.
 */
package com.garsadex.vpn.client.service.easyfile;

class RecentSuccessRunnable implements Runnable {

	final RecentFM fm;
	final int thisType;
	final Object list;

	RecentSuccessRunnable(RecentFM eFile, int type, Object list1) {
		fm = eFile;
		thisType = type;
		list = list1;
	}

	public void run() {
		if (null != fm.mListener) {
			fm.mListener.didSuccessWithOperationType(thisType, list);
		}
	}
}
