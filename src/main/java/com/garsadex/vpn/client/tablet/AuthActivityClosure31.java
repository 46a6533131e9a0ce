/*
 * Cancel listener for the SMS code dialog that hides the keyboard, cancels authentication and
 * stops the countdown timer.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.view.View;

import java.util.Timer;

class AuthActivityClosure31 implements DialogInterface.OnCancelListener {
	final AuthActivity activity;
	final View view;
	final Timer timer;
	AuthActivityClosure31(AuthActivity act, View vw, Timer t) {
		activity = act;
		view = vw;
		timer = t;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.hideKeyboard(view);
		activity.doCancelAuth();
		// Once cancelled, the timer accepts no new tasks, so SmsRequestTask catches
		// IllegalStateException when it schedules a countdown.
		timer.cancel();
		timer.purge();
	}
}
