/*
 * On a button press, shows a progress message, asks the current session to retry with argument 0,
 * and clears the activity's hintDialog reference.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.content.DialogInterface;

class RdpErrorDialogListener implements DialogInterface.OnClickListener
{
	final RdpViewActivity activity;

	RdpErrorDialogListener(RdpViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// 弹出重连提示框
		activity.showProgress(activity,
				activity.getString(2131493337));

		activity.curSession.scheduleRetry(0);
		activity.hintDialog = null;
	}
}
