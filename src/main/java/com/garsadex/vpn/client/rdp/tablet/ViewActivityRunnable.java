/*
 * Calls restoreOrientation on the activity each time it is run.
 */
package com.garsadex.vpn.client.rdp.tablet;

class ViewActivityRunnable implements Runnable
{
	final RdpViewActivity activity;

	ViewActivityRunnable(RdpViewActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		activity.restoreOrientation();
	}
}
