/*
 * Button listener for the SMS code dialog that hides the keyboard, cancels authentication and
 * stops the countdown timer.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.view.View;

import java.util.Timer;

class AuthActivityClosure32 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final View view;
	final Timer timer;
	AuthActivityClosure32(AuthActivity act, View vw, Timer t) {
		activity = act;
		view = vw;
		timer = t;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.hideKeyboard(view);
		activity.doCancelAuth();
		// After this, any schedule call on the same timer throws IllegalStateException, which
		// SmsRequestTask catches.
		timer.cancel();
	}
}
