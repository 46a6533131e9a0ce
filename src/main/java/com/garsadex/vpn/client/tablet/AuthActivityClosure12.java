/*
 * Dialog button listener that closes its dialog and reopens the auth interface for the stored auth
 * type, with 2 as the second argument.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class AuthActivityClosure12 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final int authType;
	
	AuthActivityClosure12(AuthActivity act, int type) {
		activity = act;
		authType = type;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.showAuthInterface(authType, 2);
	}
}
