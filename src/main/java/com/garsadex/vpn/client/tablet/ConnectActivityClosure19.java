/*
 * Dialog button handler that calls AppUtils.gotoDingtalk with the activity's mContext and then
 * clears AutologinActivity.dingtalkAuth.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

import com.garsadex.vpn.client.service.utils.AppUtils;

class ConnectActivityClosure19
  implements DialogInterface.OnClickListener
{
  final ConnectActivity activity;

  ConnectActivityClosure19(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    AppUtils.gotoDingtalk(activity.mContext, false, null);    
    // With the flag cleared, a later -1 result in ConnectActivityClosure13 shows the toast instead
    // of dialog 11.
    AutologinActivity.dingtalkAuth = false;
  }
}
