/*
 * Dialog button listener that hides the soft keyboard for the stored view and then cancels
 * authentication, whichever button was pressed.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.view.View;

class AuthActivityClosure17 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final View view;
	AuthActivityClosure17(AuthActivity act, View view) {
		activity = act;
		this.view = view;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.hideKeyboard(view);
		activity.doCancelAuth();
	}
}
