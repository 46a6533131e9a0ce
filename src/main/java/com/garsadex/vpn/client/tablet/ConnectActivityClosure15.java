/*
 * Dialog button handler that opens the system wireless settings screen from the activity.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class ConnectActivityClosure15 implements DialogInterface.OnClickListener {
    final ConnectActivity activity;

    ConnectActivityClosure15(ConnectActivity paramConnectActivity) {
        this.activity = paramConnectActivity;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // setFlags replaces any flags the intent already had with this value rather than adding to
        // them.
        intent.setFlags(65536);
        activity.startActivity(intent);
    }
}
