/*
 * Passes an operation type and error code to the local manager's listener when run, doing nothing
 * if that listener is null.
 */
package com.garsadex.vpn.client.service.easyfile;

class LocalFailureRunnable implements Runnable {

	final LocalFM fm;
	final int thisType;
	final int errorCode;

	LocalFailureRunnable(LocalFM localFM, int type, int code) {
		fm = localFM;
		thisType = type;
		errorCode = code;
	}

	public void run() {
		if (null != fm.mListener) {
			fm.mListener.didFailedWithOperationType(thisType, errorCode);
		}
	}
}
