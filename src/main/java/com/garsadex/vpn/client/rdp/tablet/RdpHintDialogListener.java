/*
 * On any dialog button, hides the toolbar group with the frameRightClick id, as
 * RdpHintCancelListener does on cancel.
 */
package com.garsadex.vpn.client.rdp.tablet;

import com.garsadex.vpn.client.tablet.R;
import android.content.DialogInterface;

class RdpHintDialogListener implements DialogInterface.OnClickListener
{
	final RdpViewActivity activity;

	RdpHintDialogListener(RdpViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.toolBar.setGroupVisible(R.id.frameRightClick, false);
	}
}
