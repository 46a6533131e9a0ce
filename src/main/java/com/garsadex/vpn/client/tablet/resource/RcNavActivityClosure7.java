/*
 * Editor-action listener for the URL field. When the keyboard's Done action fires, it opens the
 * trimmed field text through WebResourceHandler.openUrl2 and then hides the soft keyboard.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.vpn.client.service.resource.WebResourceHandler;

class RcNavActivityClosure7 implements TextView.OnEditorActionListener {

	final RcNavActivity activity;
	final EditText urlEditText;

	RcNavActivityClosure7(RcNavActivity activity, EditText urlEditText) {
		this.activity = activity;
		this.urlEditText = urlEditText;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning true marks Done as handled. Any other action id returns false so the default
		// editor handling still runs.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			WebResourceHandler.openUrl2(activity,
					urlEditText.getText().toString().trim());

			activity.hideSoftInput();
			return true;
		}

		return false;
	}
}
