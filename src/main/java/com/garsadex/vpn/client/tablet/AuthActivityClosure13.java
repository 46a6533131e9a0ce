/*
 * Dialog button listener that cancels the pending authentication on the owning activity, whichever
 * button was pressed.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class AuthActivityClosure13 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	AuthActivityClosure13(AuthActivity act) {
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.doCancelAuth();
	}
}
