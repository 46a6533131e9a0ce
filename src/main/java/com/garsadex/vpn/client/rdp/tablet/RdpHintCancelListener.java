/*
 * When the hint dialog is cancelled, hides the toolbar group with the frameRightClick id, as
 * RdpHintDialogListener does on a click.
 */
package com.garsadex.vpn.client.rdp.tablet;

import com.garsadex.vpn.client.tablet.R;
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
		activity.toolBar.setGroupVisible(R.id.frameRightClick, false);
	}
}
