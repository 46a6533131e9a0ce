/*
 * Runs the new-folder request on the activity's mFM off the UI thread; the outcome reaches the
 * activity's delegate callbacks.
 */
package com.garsadex.vpn.client.tablet.easyfile;

class EsUpLoadActivity$9$1 extends Thread
{
	final String strName;
	final EsUpLoadActivity$9 outer;
	
	EsUpLoadActivity$9$1(EsUpLoadActivity$9 outer, String strName)
	{
		this.outer = outer;
		this.strName = strName;
	}
	
	@Override
	public void run()
	{
		outer.activity.mFM.newFolder(strName);
	}
}
