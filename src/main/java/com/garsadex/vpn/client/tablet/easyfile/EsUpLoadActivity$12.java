/*
 * Cancel choice in the same-name dialog: only closes it, leaving the upload screen open so another
 * folder can be picked.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;

class EsUpLoadActivity$12 implements DialogInterface.OnClickListener
{
	final EsUpLoadActivity activity;
	
	EsUpLoadActivity$12(EsUpLoadActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
