/*
 * On a button press, closes the activity's session and clears its reconnDialog reference, so the
 * activity no longer holds this dialog.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.content.DialogInterface;

/**
 * 错误对话框点击按钮时关闭会话的监听器。
 */
class RdpResetDialogListener implements DialogInterface.OnClickListener
{
	final RdpViewActivity activity;

	RdpResetDialogListener(RdpViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.closeSession();
		activity.reconnDialog = null;
	}
}
