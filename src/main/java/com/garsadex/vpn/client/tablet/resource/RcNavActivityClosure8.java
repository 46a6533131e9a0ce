/*
 * Click listener that does what the Done key does in RcNavActivityClosure7: it opens the trimmed
 * URL text through WebResourceHandler.openUrl2, then hides the soft keyboard.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.View;
import android.widget.EditText;

import com.garsadex.vpn.client.service.resource.WebResourceHandler;

class RcNavActivityClosure8 implements View.OnClickListener {

	final RcNavActivity activity;
	final EditText urlEditText;

	RcNavActivityClosure8(RcNavActivity activity, EditText urlEditText) {
		this.activity = activity;
		this.urlEditText = urlEditText;
	}

	@Override
	public void onClick(View v) {
		// trim drops surrounding whitespace, so "  host  " is passed on as "host".
		WebResourceHandler.openUrl2(activity,
				urlEditText.getText().toString().trim());

		activity.hideSoftInput();
	}
}
