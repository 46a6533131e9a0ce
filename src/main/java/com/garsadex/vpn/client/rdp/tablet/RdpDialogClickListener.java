/*
 * On a button press, closes the activity's session and drops its hintDialog reference;
 * RdpDialogCancelListener does the same on cancel.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.content.DialogInterface;

/** 
* Description: 提示框被点击确定时关闭会话的回调函数
*/
class RdpDialogClickListener implements DialogInterface.OnClickListener
{
	final RdpViewActivity activity;

	RdpDialogClickListener(RdpViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.closeSession();
		activity.hintDialog = null;
	}
}
