/*
 * Cancel listener that hides the keyboard for the stored view and then cancels authentication.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.view.View;

class AuthActivityClosure34 implements DialogInterface.OnCancelListener {
	final AuthActivity activity;
	final View view;
	
	AuthActivityClosure34(AuthActivity act, View vw) {
		activity = act;
		view = vw;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.hideKeyboard(view);
		activity.doCancelAuth();
	}
}
