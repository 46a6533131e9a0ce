/*
 * Confirm listener for the SMS code dialog. It submits the typed code and stops the resend
 * countdown.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.util.Timer;

class AuthActivityClosure33 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final View view;
	final EditText edtSms;
	final Timer timer;
	
	AuthActivityClosure33(AuthActivity act, View vw, EditText sms, Timer t) {
		activity = act;
		view = vw;
		edtSms = sms;
		timer = t;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.hideKeyboard(view);
		// The code is sent exactly as typed, without trimming.
		final String code = edtSms.getText().toString();
		activity.doSmsAuth(code);
		// The timer is cancelled only after doSmsAuth has been called.
		timer.cancel();
	}
}
