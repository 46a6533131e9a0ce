/*
 * Click handler for declining the disclaimer. It stores false under AgreeDisclaimerValue, closes
 * the popup, and ends the process.
 */
package com.garsadex.vpn.client.tablet;

import android.view.View;

import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

class ConnectActivityClosure3
  implements View.OnClickListener
{
  final ConnectActivity activity;

  ConnectActivityClosure3(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void onClick(View v)
  {
    ProcessUtils.putAgreeDisclaimerValue(activity, "AgreeDisclaimerValue", false);
    activity.closePopupWindow(activity.mDisclaimerTabletPopup);
    activity.mDisclaimerTabletPopup = null;
    // System.exit(0) stops the whole process at once, so nothing after this line runs.
    System.exit(0);
  }
}
