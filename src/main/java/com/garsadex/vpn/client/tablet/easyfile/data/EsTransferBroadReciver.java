/*
 * Keeps one lazily created receiver whose onReceive passes each intent to its listener, if one is
 * set. destroy clears that listener and the instance, so a later getInstance builds a fresh
 * receiver without a listener.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives TransferFM's progress broadcasts (com.garsadex.efs.transfer) and hands them to the screen that shows
 * the transfer.
 */
public class EsTransferBroadReciver extends BroadcastReceiver {

	private static EsTransferBroadReciver instance;

	private TransferUpdateListener mListener;

	private EsTransferBroadReciver() {
	}

	public static EsTransferBroadReciver getInstance() {

		if (instance == null) {
			instance = new EsTransferBroadReciver();
		}

		return instance;
	}

	public static void destroy() {

		if (instance != null) {
			instance.mListener = null;
		}
		instance = null;
	}

	public void setListener(TransferUpdateListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// With no listener set, broadcasts are dropped.
		if (mListener != null) {
			mListener.update(intent);
		}
	}
}
