/*
 * Dialog button handler that dismisses the dialog and then exits the app through exitApp.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class ConnectActivityClosure26 implements DialogInterface.OnClickListener {
    final ConnectActivity activity;

    ConnectActivityClosure26(ConnectActivity paramConnectActivity) {
        this.activity = paramConnectActivity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.exitApp();
    }
}
