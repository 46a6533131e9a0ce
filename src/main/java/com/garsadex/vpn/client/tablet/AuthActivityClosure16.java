/*
 * Cancel listener that hides the soft keyboard for the stored view and then cancels authentication
 * when the dialog is cancelled.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.view.View;

class AuthActivityClosure16 implements DialogInterface.OnCancelListener {
	final AuthActivity activity;
	final View view;
	AuthActivityClosure16(AuthActivity act, View view) {
		activity = act;
		this.view = view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.hideKeyboard(view);
		activity.doCancelAuth();
	}
}
