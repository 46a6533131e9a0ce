package com.garsadex.vpn.client.service.mdm.operation;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

/** Asks the user for a device password that meets the policy; the policy is told when the system screen closes. */
public class NewPasswordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		sendBroadcast(new Intent("com.garsadex.vpn.client.service.action.NEWPASSWORD_STOPPED"));
		finish();
	}
}
