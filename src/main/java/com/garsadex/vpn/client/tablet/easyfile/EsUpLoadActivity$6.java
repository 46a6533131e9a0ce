/*
 * Background load for a tapped folder: the activity's shared mFM lists the item's path, and
 * results return through the activity's callbacks.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import com.garsadex.vpn.client.service.easyfile.ESFile;

class EsUpLoadActivity$6 extends Thread
{
	final ESFile item;
	final EsUpLoadActivity activity;
	
	EsUpLoadActivity$6(EsUpLoadActivity activity, ESFile item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		activity.mFM.listDirectory(item.getPath(), false);
	}
}
