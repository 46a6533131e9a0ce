/*
 * Dialog button listener that hides the keyboard for the stored view and then cancels
 * authentication.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.view.View;

class AuthActivityClosure38 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final View view;
	AuthActivityClosure38(AuthActivity act, View vw) {
		activity = act;
		view = vw;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.hideKeyboard(view);
		activity.doCancelAuth();
	}
}
