/*
 * On a button press, calls toggleOrientation(true) on the owning activity and does nothing else.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.content.DialogInterface;

/**
 * 重连提示对话框点击确定时的回调函数。
 */
class RdpPermissionDialogListener implements DialogInterface.OnClickListener {
	final RdpViewActivity activity;

	RdpPermissionDialogListener(RdpViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		activity.toggleOrientation(true);

	}
}
