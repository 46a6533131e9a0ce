/*
 * Polls AppPolicy.checkTopActivity and reposts itself every 100 ms until onStop removes the
 * handler callbacks.
 */
package com.garsadex.vpn.client.service.mdm.operation;

class MonitorTimer implements Runnable {
	final AppPolicy appPolicy;

	MonitorTimer(AppPolicy policy) {
		appPolicy = policy;
	}

	@Override
	public void run() {
		appPolicy.checkTopActivity();
		appPolicy.mHandler.postDelayed(this, 100L);
	}
}
