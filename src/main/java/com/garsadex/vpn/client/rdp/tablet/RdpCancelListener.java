/*
 * When the dialog is cancelled, removes the activity's current session from RdpSessionManager and
 * then finishes the activity.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.content.DialogInterface;

import com.garsadex.vpn.client.rdp.RdpSessionManager;

/**
 * 提示窗口“Cancel”监听器。点击Cancel后移除当前会话并关闭界面。
 */
class RdpCancelListener implements DialogInterface.OnCancelListener
{
	final RdpViewActivity activity;

	RdpCancelListener(RdpViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		RdpSessionManager.getInstance().removeSession(activity.curSession);
		activity.finish();
	}
}
