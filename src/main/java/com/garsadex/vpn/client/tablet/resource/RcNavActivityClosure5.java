/*
 * Timer task whose run, called on the timer's background thread, posts an RcNavActivityClosure5x1
 * to the activity's UI thread.
 */
package com.garsadex.vpn.client.tablet.resource;

import java.util.TimerTask;

class RcNavActivityClosure5 extends TimerTask {

	final RcNavActivity activity;

	RcNavActivityClosure5(RcNavActivity a) {
		activity = a;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new RcNavActivityClosure5x1(this));
	}
}
