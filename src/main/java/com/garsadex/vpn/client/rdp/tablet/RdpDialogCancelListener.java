/*
 * On cancel, closes the activity's session and drops its hintDialog reference;
 * RdpDialogClickListener does the same on a button press.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.content.DialogInterface;

/**
 * Description: 提示框被取消时关闭会话的回调函数
 */
class RdpDialogCancelListener implements DialogInterface.OnCancelListener
{
	final RdpViewActivity activity;

	RdpDialogCancelListener(RdpViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		activity.closeSession();
		activity.hintDialog = null;
	}
}
