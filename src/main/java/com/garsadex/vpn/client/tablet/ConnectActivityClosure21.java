/*
 * Dialog button handler that calls the activity's exit method when pressed.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class ConnectActivityClosure21
  implements DialogInterface.OnClickListener
{
  final ConnectActivity activity;

  ConnectActivityClosure21(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    activity.exit();
  }
}
