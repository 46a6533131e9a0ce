/*
 * Confirm listener for the challenge dialog. It hides the keyboard and submits the typed response
 * to doChallengeAuth, untrimmed.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class AuthActivityClosure36 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final View view;
	final EditText edtChallenge;
	AuthActivityClosure36(AuthActivity act, View vw, EditText challenge) {
		activity = act;
		view = vw;
		edtChallenge = challenge;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.hideKeyboard(view);
		final String code = edtChallenge.getText().toString();
		activity.doChallengeAuth(code);
	}
}
