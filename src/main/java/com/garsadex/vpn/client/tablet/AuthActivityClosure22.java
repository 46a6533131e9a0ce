/*
 * Confirm listener for the checksum dialog. It stops any pending image refresh, then runs password
 * authentication with the typed code and the credentials captured when the dialog was built.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class AuthActivityClosure22 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final View view;
	final View progBar;
	final EditText edtChecksum;
	final String userName;
	final String password;
	
	AuthActivityClosure22(AuthActivity act, View view, View bar, EditText chksum, String user, String passwd) {
		activity = act;
		this.view = view;
		progBar = bar;
		edtChecksum = chksum;
		userName = user;
		password = passwd;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.hideKeyboard(view);

		// The refresh is cancelled first so its onPostExecute does not run after authentication
		// has started.
		AuthActivity.RefreshTask task = (AuthActivity.RefreshTask)progBar.getTag();
		if (task != null) {
			task.cancel(false);
		}
		progBar.setTag(null);

		// The code is passed untrimmed, unlike the username in the password dialog.
		String code = edtChecksum.getText().toString();
		activity.doPasswordAuth(userName, password, code);
	}
}
