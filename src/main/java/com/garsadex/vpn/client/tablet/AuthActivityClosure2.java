/*
 * Dialog button listener that posts a message with code 3 to the activity's handler and then
 * dismisses the dialog.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.os.Message;

class AuthActivityClosure2 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	AuthActivityClosure2(AuthActivity act) {
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Message msg = new Message();
		msg.what = 3;
		activity.handler.sendMessage(msg);
		dialog.dismiss();
	}
}
