/*
 * Handler that turns numeric message codes into calls on the owning AuthActivity, so other code
 * can post work to it.
 */
package com.garsadex.vpn.client.tablet;

import android.os.Handler;
import android.os.Message;

class AuthActivityClosure extends Handler {
	final AuthActivity activity;
	
	AuthActivityClosure(AuthActivity act) {
		activity = act;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Codes other than 2, 3 and 4 fall to the default case and are ignored.
		switch (msg.what) {
		case 2:
			activity.checkAllowMDMRegister();
			break;
		case 3:
			activity.doCancelAuth();
			break;
		case 4:
			activity.gotoResourceList();
			break;
		default:
			break;
		}
	}

}
