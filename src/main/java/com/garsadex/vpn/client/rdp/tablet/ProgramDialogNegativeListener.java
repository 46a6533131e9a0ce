/*
 * Sends the session an option code for the dialog's program. It then brings that session forward,
 * either by switching the RdpViewActivity host to it or by starting the remote view from the list.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.content.DialogInterface;

import com.garsadex.vpn.client.rdp.RdpSessionManager;

class ProgramDialogNegativeListener implements DialogInterface.OnClickListener
{
	final ProgramActionDialog dialog;

	ProgramDialogNegativeListener(ProgramActionDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		this.dialog.session.getConnection().sendAppOption(61475,
					this.dialog.program.lastUpdate);

		if (this.dialog.listView.context instanceof RdpViewActivity)
		{
			// The switch is skipped when the host already shows this session.
			if (!this.dialog.session
					.equals(((RdpViewActivity) this.dialog.listView.context).getSession()))
			{
				((RdpViewActivity) this.dialog.listView.context).setSession(this.dialog.session);
			}
		}
		else
		{
			this.dialog.listView.startRdpView(RdpSessionManager.getInstance().getContext(),
					this.dialog.session.lastActivity);
		}
	}
}
