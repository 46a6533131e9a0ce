/*
 * Forwards an operation type and error code to the cloud manager's listener when run, reading the
 * listener then and skipping delivery if it is null.
 */
package com.garsadex.vpn.client.service.easyfile;

class CloudFailureRunnable implements Runnable {

	final CloudFM fm;
	final int thisType;
	final int errorCode;

	CloudFailureRunnable(CloudFM cloudFM, int type, int code1) {
		fm = cloudFM;
		thisType = type;
		errorCode = code1;
	}

	public void run() {
		if (null != fm.mListener) {
			fm.mListener.didFailedWithOperationType(thisType, errorCode);
		}
	}
}
