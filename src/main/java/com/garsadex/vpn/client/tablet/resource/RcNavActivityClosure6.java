/*
 * Click listener that takes focus away from the URL text field. The activity reference is stored
 * but onClick does not read it.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.View;
import android.widget.EditText;

class RcNavActivityClosure6 implements View.OnClickListener {

	final RcNavActivity activity;
	final EditText urlEditText;

	RcNavActivityClosure6(RcNavActivity activity, EditText urlEditText) {
		this.activity = activity;
		this.urlEditText = urlEditText;
	}

	@Override
	public void onClick(View v) {

		urlEditText.clearFocus();
	}
}
