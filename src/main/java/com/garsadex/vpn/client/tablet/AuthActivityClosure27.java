/*
 * Cancel listener that writes a debug log entry, hides the keyboard for the stored view and then
 * cancels authentication.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.view.View;

import com.garsadex.vpn.client.service.utils.logger.Log;

class AuthActivityClosure27 implements DialogInterface.OnCancelListener {
	final AuthActivity activity;
	final View view;
	AuthActivityClosure27(AuthActivity act, View vw) {
		activity = act;
		view = vw;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Log.d("Coverage", "");
		activity.hideKeyboard(view);
		activity.doCancelAuth();
	}
}
