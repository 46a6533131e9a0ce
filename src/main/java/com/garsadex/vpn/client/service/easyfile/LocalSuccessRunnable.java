/*
 * Passes an operation type and its result object to the local manager's listener when run, doing
 * nothing if that listener is null.
 */
package com.garsadex.vpn.client.service.easyfile;

class LocalSuccessRunnable implements Runnable {

	final LocalFM fm;
	final int thisType;
	final Object list;

	LocalSuccessRunnable(LocalFM localFM, int type, Object list1) {
		fm = localFM;
		thisType = type;
		list = list1;
	}

	public void run() {
		if (null != fm.mListener) {
			fm.mListener.didSuccessWithOperationType(thisType, list);
		}
	}
}
