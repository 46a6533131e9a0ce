/*
 * Sends the session an option code for the dialog's program, identified by its lastUpdate value,
 * and changes nothing else.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.content.DialogInterface;

class ProgramDialogPositiveListener implements DialogInterface.OnClickListener
{
	final ProgramActionDialog dialog;

	ProgramDialogPositiveListener(ProgramActionDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		this.dialog.session.getConnection().sendAppOption(61476,
					this.dialog.program.lastUpdate);
	}
}
