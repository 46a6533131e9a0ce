/*
 * Delivers a list captured at construction to the manager's listener as a success of operation
 * type 1.
 */
package com.garsadex.vpn.client.service.easyfile;

import java.util.ArrayList;

class ListSuccessRunnable implements Runnable {

	final ArrayList list;
	final BaseFM fm;

	ListSuccessRunnable(BaseFM baseFM, ArrayList arraylist) {
		fm = baseFM;
		list = arraylist;
	}

	public void run() {
		fm.mListener.didSuccessWithOperationType(1, list);
	}
}
