/*
 * Runnable that opens the tablet popup window on the activity, so the call can be posted to run
 * later.
 */
package com.garsadex.vpn.client.tablet;

class ConnectActivityClosure5 implements Runnable
{
  final ConnectActivity activity;

  ConnectActivityClosure5(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void run()
  {
    activity.openTabletPopupWindow(activity);
  }
}
