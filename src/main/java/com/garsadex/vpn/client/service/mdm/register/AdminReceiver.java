package com.garsadex.vpn.client.service.mdm.register;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/** The client's device administrator: passes the password changed and expiring events on to the password policy. */
public class AdminReceiver extends DeviceAdminReceiver {

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		context.sendBroadcast(new Intent("com.garsadex.vpn.client.service.action.PASSWORD_CHANGED"));
	}

	@Override
	public void onPasswordExpiring(Context context, Intent intent) {
		context.sendBroadcast(new Intent("com.garsadex.vpn.client.service.action.PASSWORD_EXPIRATION"));
	}
}
