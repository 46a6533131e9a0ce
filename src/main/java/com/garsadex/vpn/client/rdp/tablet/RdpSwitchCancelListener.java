package com.garsadex.vpn.client.rdp.tablet;

import android.content.DialogInterface;

/** The rotate dialog was cancelled: the orientation button is no longer checked. */
class RdpSwitchCancelListener implements DialogInterface.OnCancelListener
{
	final RdpViewActivity activity;

	RdpSwitchCancelListener(RdpViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		activity.toolBar.setButtonState(2131165239, false);
	}
}
