/*
 * Dialog button handler that starts the activity's update flow through gotoUpdate.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class ConnectActivityClosure23
  implements DialogInterface.OnClickListener
{
  final ConnectActivity activity;

  ConnectActivityClosure23(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void onClick(DialogInterface dialogInterface, int i)
  {
	  activity.gotoUpdate();
  }
}
