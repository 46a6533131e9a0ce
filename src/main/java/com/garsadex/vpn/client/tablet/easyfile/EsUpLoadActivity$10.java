/*
 * Cancel in the new-folder dialog: isDismiss with true restores the showing flag, which lets the
 * button's automatic dismiss close the dialog.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;

class EsUpLoadActivity$10 implements DialogInterface.OnClickListener
{
	final EsUpLoadActivity activity;
	
	EsUpLoadActivity$10(EsUpLoadActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.isDismiss(dialog, true);
	}
}
