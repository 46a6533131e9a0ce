/*
 * Cancel listener that cancels authentication whenever the dialog is cancelled.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class AuthActivityClosure25 implements DialogInterface.OnCancelListener {
	final AuthActivity activity;
	
	AuthActivityClosure25(AuthActivity act) {
		activity = act;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.doCancelAuth();
	}
}
