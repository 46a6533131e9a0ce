/*
 * Background reload after moving up: a fresh CloudFM, reporting to the activity, lists mRemotePath
 * away from the UI thread.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import com.garsadex.vpn.client.service.easyfile.CloudFM;

class EsUpLoadActivity$5 extends Thread
{
	final EsUpLoadActivity activity;
	
	EsUpLoadActivity$5(EsUpLoadActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		CloudFM fm = new CloudFM(activity, activity);
		fm.init();
		fm.listDirectory(activity.mRemotePath, false);
	}
}
