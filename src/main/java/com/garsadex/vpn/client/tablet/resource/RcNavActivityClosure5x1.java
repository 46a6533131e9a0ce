package com.garsadex.vpn.client.tablet.resource;

/** Each tick of the screen's timer: the menu shows the running sessions when there are some. */
class RcNavActivityClosure5x1 implements Runnable {
	final RcNavActivityClosure5 task;

	RcNavActivityClosure5x1(RcNavActivityClosure5 task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.invalidateOptionsMenu();
	}
}
