/*
 * Dialog button handler that closes the dialog and then asks the activity to request the
 * permissions in the stored list.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

import java.util.List;

class ConnectActivityClosure25 implements DialogInterface.OnClickListener {
    final ConnectActivity activity;
    final List permissions;

    ConnectActivityClosure25(ConnectActivity paramConnectActivity, List paramList) {
        this.activity = paramConnectActivity;
        this.permissions = paramList;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed first so it is gone before the permission request starts.
        dialog.dismiss();
        activity.startRequestPermissions(permissions);
    }
}
