/*
 * Opens the system wireless settings screen when the dialog button is pressed. It names the
 * settings action by its string rather than by the Settings constant.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.content.Intent;

class ConnectActivityClosure17
  implements DialogInterface.OnClickListener
{
  final ConnectActivity activity;

  ConnectActivityClosure17(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
    intent.setFlags(65536);
    activity.startActivity(intent);
  }
}
