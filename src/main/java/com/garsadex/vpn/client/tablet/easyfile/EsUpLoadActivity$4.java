/*
 * New-folder button handler that opens the name dialog; onItemClick enables the button only where
 * permitted.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.view.View;

class EsUpLoadActivity$4 implements View.OnClickListener
{
	final EsUpLoadActivity activity;
	
	EsUpLoadActivity$4(EsUpLoadActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view)
	{
		activity.showNewDirDialog();
	}
}
