/*
 * Dialog button listener that calls the activity's svpnLogout with 1 and ignores the which
 * argument.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.DialogInterface;

class RcNavActivityClosure9 implements DialogInterface.OnClickListener {

	final RcNavActivity activity;

	RcNavActivityClosure9(RcNavActivity a) {
		this.activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.svpnLogout(1);
	}
}
