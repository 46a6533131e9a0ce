/*
 * Popup dismiss listener that sets the activity's background alpha back to 1.0, fully opaque, once
 * the popup closes.
 */
package com.garsadex.vpn.client.tablet;

import android.widget.PopupWindow;

class ConnectActivityClosure6 implements PopupWindow.OnDismissListener
{
  final ConnectActivity activity;

  ConnectActivityClosure6(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void onDismiss()
  {
    activity.setBackgroundAlpha(1.0F);
  }
}
