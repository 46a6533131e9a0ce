/*
 * Forwards an operation type and its result object to the cloud manager's listener when run,
 * reading the listener then and skipping delivery if it is null.
 */
package com.garsadex.vpn.client.service.easyfile;

class CloudSuccessRunnable implements Runnable {

	final CloudFM fm;
	final int thisType;
	final Object thisList;

	CloudSuccessRunnable(CloudFM cloudFM, int type, Object arraylist) {
		fm = cloudFM;
		thisType = type;
		thisList = arraylist;
	}

	public void run() {
		if (null != fm.mListener) {
			fm.mListener.didSuccessWithOperationType(thisType, thisList);
		}
	}
}
