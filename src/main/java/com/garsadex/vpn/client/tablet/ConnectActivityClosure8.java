/*
 * Dialog button handler that opens the system app details screen for this package. It then
 * dismisses the dialog, finishes the activity, and exits through ProcessUtils.exit.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

class ConnectActivityClosure8
  implements DialogInterface.OnClickListener
{
  final ConnectActivity activity;

  ConnectActivityClosure8(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
    // The data URI has the form package:<name>, which this settings action uses to choose the app
    // to show.
    intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.setFlags(268435456);
    activity.startActivity(intent);
        dialog.dismiss();
        activity.finish();
        ProcessUtils.exit(activity);
  }
}
