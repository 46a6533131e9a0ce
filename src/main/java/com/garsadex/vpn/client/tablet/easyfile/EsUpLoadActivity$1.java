/*
 * Cancel button handler that closes the upload screen without starting any upload.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.view.View;

class EsUpLoadActivity$1 implements View.OnClickListener
{
	final EsUpLoadActivity activity;
	
	EsUpLoadActivity$1(EsUpLoadActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view)
	{
		activity.finish();
	}
}
