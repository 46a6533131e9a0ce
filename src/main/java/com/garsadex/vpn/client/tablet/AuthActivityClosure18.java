/*
 * Confirm listener for the username and password dialog. It checks the input and then sends it
 * either to the checksum dialog or straight to password authentication.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class AuthActivityClosure18 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final View view;
	final EditText edtUserName;
	final EditText edtPassword;
	
	AuthActivityClosure18(AuthActivity act, View view, EditText user, EditText passwd) {
		activity = act;
		this.view = view;
		edtUserName = user;
		edtPassword = passwd;
	}

	@Override
	public void onClick(final DialogInterface dialog, int which) {
		activity.hideKeyboard(view);

		// Only the username is trimmed; the password is kept exactly as typed, so leading or
		// trailing spaces in it count.
		final String userName = edtUserName.getText().toString().trim();
		final String password = edtPassword.getText().toString();
		
		// A blank or all-space name shows a notice whose button handler reopens the password
		// dialog, and authentication does not start.
		if (userName.length() == 0) {
			final String info = activity.getString((R.string.confirm_input_empty_username));
			final String title = activity.getString(R.string.confirm_dlg_title);
			activity.showMessageBox(title, info, android.R.drawable.ic_dialog_info, new PasswordAuthEmptyUserListener(this));
			return;
		}

		// With the graphic checksum on, the credentials wait in the code dialog; otherwise
		// authentication runs at once with an empty code.
		if (activity.mGraphicChecksumEnabled) {
			activity.showChecksumDialog(userName, password, true);
		} else {
			activity.doPasswordAuth(userName, password, "");
		}
	}
}
