/*
 * Dialog button handler that forwards the click to the activity's doOfflineClick.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class ConnectActivityClosure22
  implements DialogInterface.OnClickListener
{
  final ConnectActivity activity;

  ConnectActivityClosure22(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    activity.doOfflineClick();
  }
}
