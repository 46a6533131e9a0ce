/*
 * Dialog button listener that leaves the auth screen by starting ConnectActivity with a cancel
 * marker, whichever button was pressed.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.content.Intent;

class AuthActivityClosure10 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	AuthActivityClosure10(AuthActivity act) {
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		final Intent intent = new Intent(activity, ConnectActivity.class);
		// CLEAR_TOP closes activities above an existing ConnectActivity, and NO_HISTORY keeps the
		// started instance out of the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("Activity-Cancel", true);
		activity.startActivity(intent);
	}
}
