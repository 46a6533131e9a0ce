/*
 * Overwrite choice in the same-name dialog: starts the upload with overwrite on, which finishes
 * the screen, then closes the dialog.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;

class EsUpLoadActivity$11 implements DialogInterface.OnClickListener
{
	final EsUpLoadActivity activity;
	
	EsUpLoadActivity$11(EsUpLoadActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.doOpeater(true);
		dialog.dismiss();
	}
}
