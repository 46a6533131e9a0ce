/*
 * Dialog button listener that cancels the pending authentication on the owning activity, whichever
 * button was pressed.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class AuthActivityClosure15 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	AuthActivityClosure15(AuthActivity act) {
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.doCancelAuth();
	}
}
