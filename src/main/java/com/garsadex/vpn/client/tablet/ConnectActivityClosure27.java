/*
 * Dialog button handler that opens the app's permission management screen, then dismisses the
 * dialog and exits the app.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

class ConnectActivityClosure27 implements DialogInterface.OnClickListener {
    final ConnectActivity activity;

    ConnectActivityClosure27(ConnectActivity paramConnectActivity) {
        this.activity = paramConnectActivity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.gotoAppPermissionManageActivity();

        dialog.dismiss();
        activity.exitApp();
    }
}
