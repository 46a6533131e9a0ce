/*
 * Dialog button listener that disconnects through RdpSessionManager. The dialog it holds is stored
 * but onClick does not read it.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.DialogInterface;

import com.garsadex.vpn.client.rdp.RdpSessionManager;

class RdpProgressCancelListener implements DialogInterface.OnClickListener {

	final RdpProgrssDialog dialog;

	RdpProgressCancelListener(RdpProgrssDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		RdpSessionManager.getInstance().disconnect();
	}
}
