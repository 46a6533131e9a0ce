/*
 * Button listener for an SMS request error notice.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

/**
 * 如果是请求失败，那么需要隐藏对话框
 */
class SmsErrorDialogListener implements DialogInterface.OnClickListener {
	final SmsRequestTask task;
	final boolean cancelSmsAuth;
	SmsErrorDialogListener(SmsRequestTask o, boolean bool) {
		task = o;
		cancelSmsAuth = bool;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The SMS code dialog is closed only when the task set cancelSmsAuth for this failure;
		// otherwise it stays open for another try.
		if (cancelSmsAuth) {
			task.parent.activity.hideSmsAuthDialog();
		}
	}
}
