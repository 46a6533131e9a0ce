/*
 * Runnable that dismisses dialog 9 and then shows dialog 3 on the activity.
 */
package com.garsadex.vpn.client.tablet;

class ConnectActivityClosure10 implements Runnable
{
  final ConnectActivity activity;

  ConnectActivityClosure10(ConnectActivity paramConnectActivity) {
    this.activity = paramConnectActivity;
  }

  public void run()
  {
	this.activity.dismissDialog(9);
	this.activity.showDialog(3);
  }
}
