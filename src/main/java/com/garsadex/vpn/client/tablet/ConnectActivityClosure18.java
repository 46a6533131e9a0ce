/*
 * Saves the state of the no-more-hints checkbox when the dialog button is pressed, whether or not
 * the box is checked.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

class ConnectActivityClosure18
  implements DialogInterface.OnClickListener
{
  final ConnectActivity activity;
  final CheckBox chkNoMoreHints;

  ConnectActivityClosure18(ConnectActivity paramConnectActivity, CheckBox paramCheckBox)
  {
    this.activity = paramConnectActivity;
    this.chkNoMoreHints = paramCheckBox;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    boolean noMoreHint = chkNoMoreHints.isChecked();
    // getPreferences keeps the value in this activity's own preferences file under
    // WelcomeActivity.noWifiHint; apply writes it to disk asynchronously.
    SharedPreferences settings = activity.getPreferences(0);
    SharedPreferences.Editor edit = settings.edit();
    edit.putBoolean("WelcomeActivity.noWifiHint", noMoreHint);
    edit.apply();
  }
}
