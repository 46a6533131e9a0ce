/*
 * Dialog button listener that opens the SMS code dialog, passing in the activity's current
 * mSmsStillValid flag.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class AuthActivityClosure3 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	
	AuthActivityClosure3(AuthActivity act) {
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showSmsAuthDialog(activity.mSmsStillValid);
	}
}
