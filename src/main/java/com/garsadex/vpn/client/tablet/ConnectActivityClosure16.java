/*
 * Dialog button handler whose click takes no action of its own, giving a button a listener with no
 * side effects.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class ConnectActivityClosure16
  implements DialogInterface.OnClickListener
{
  final ConnectActivity activity;

  ConnectActivityClosure16(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void onClick(DialogInterface dialog, int which)
  {
  }
}
