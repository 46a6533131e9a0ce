package com.garsadex.vpn.client.rdp.tablet;

import android.content.DialogInterface;

class RdpHintCancelListener implements DialogInterface.OnCancelListener
{
	final RdpViewActivity activity;

	RdpHintCancelListener(RdpViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		activity.toolBar.setViewVisible(R.id.frameRightClick, false);
	}
}
