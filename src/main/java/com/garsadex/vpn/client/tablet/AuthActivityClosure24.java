/*
 * Dialog button listener that cancels authentication and then rebuilds the layout for the
 * currently selected tab.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class AuthActivityClosure24 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	AuthActivityClosure24(AuthActivity act) {
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.doCancelAuth();
		activity.updateLayout(activity.getCurrentTabId());
	}
}
