/*
 * Click handler for accepting the disclaimer. It stores true under AgreeDisclaimerValue, closes
 * the popup, starts AWorkManager, and then runs the activity's init.
 */
package com.garsadex.vpn.client.tablet;

import android.view.View;

import com.garsadex.vpn.client.service.work.AWorkManager;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

class ConnectActivityClosure4
  implements View.OnClickListener
{
  final ConnectActivity activity;

  ConnectActivityClosure4(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void onClick(View v)
  {
    ProcessUtils.putAgreeDisclaimerValue(activity, "AgreeDisclaimerValue", true);
    activity.closePopupWindow(activity.mDisclaimerTabletPopup);
    activity.mDisclaimerTabletPopup = null;
    // The work manager is started before init, so init runs with it already started.
    AWorkManager.getInstance(activity.getApplicationContext()).start();
    activity.init();
  }
}
