/*
 * Confirm listener for the PIN dialog. It hides the keyboard, reads the trimmed PIN and passes it
 * to doDKeyAuth.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.garsadex.vpn.client.service.utils.logger.Log;

class AuthActivityClosure29 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final View view;
	final EditText edtDKeyPin;
	
	AuthActivityClosure29(AuthActivity act, View vw, EditText pin) {
		activity = act;
		view = vw;
		edtDKeyPin = pin;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Log.d("Coverage", "");
		activity.hideKeyboard(view);
		String pinCode = edtDKeyPin.getText().toString().trim();
		// An empty or all-space entry still reaches doDKeyAuth, as an empty string.
		if (pinCode == null || pinCode.length() <= 0) {
			pinCode = "";
		}
		activity.doDKeyAuth(pinCode);
	}
}
