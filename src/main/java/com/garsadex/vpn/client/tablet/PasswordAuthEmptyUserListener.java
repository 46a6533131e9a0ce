/*
 * Button listener for the empty-username notice; it reopens the password dialog through the
 * activity of the AuthActivityClosure18 that raised the notice.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class PasswordAuthEmptyUserListener implements DialogInterface.OnClickListener {
	final AuthActivityClosure18 parent;
	PasswordAuthEmptyUserListener(AuthActivityClosure18 par) {
		parent = par;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		parent.activity.showPasswordDialog();
	}
}
