/*
 * Dialog button handler that simulates a tap on the btnWelcomeOK view, so the dialog reuses that
 * button's click logic.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class ConnectActivityClosure20
  implements DialogInterface.OnClickListener
{
  final ConnectActivity activity;

  ConnectActivityClosure20(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    activity.findViewById(R.id.btnWelcomeOK).performClick();
  }
}
