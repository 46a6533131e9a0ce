/*
 * Dialog button listener that closes its dialog and reopens the auth interface for the stored auth
 * type, with 0 as the second argument.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class AuthActivityClosure11 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final int authType;
	AuthActivityClosure11(AuthActivity act, int atype) {
		activity = act;
		authType = atype;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.showAuthInterface(authType, 0);
	}
}
