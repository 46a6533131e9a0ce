/*
 * Worker thread that finishes a connect step and then picks the next screen according to opt. For
 * options other than 2 and 3, it first fetches a login bundle into activity.authBundle and, for a
 * VDI client, checks the server's device type. The screen changes are posted with runOnUiThread,
 * because run executes on this separate thread.
 */
package com.garsadex.vpn.client.tablet;

import com.garsadex.vpn.client.service.auth.Authenticator;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.work.ClientType;
import com.garsadex.vpn.client.service.work.WorkManager;

class ConnectActivityClosure12 extends Thread {
    final ConnectActivity activity;
    final int opt;

    ConnectActivityClosure12(ConnectActivity paramConnectActivity, int paramInt) {
        this.activity = paramConnectActivity;
        this.opt = paramInt;
    }

    public void run() {
        super.run();
        if (opt != 2 && opt != 3) {
            activity.authBundle = Authenticator.createForType(1).fetchLoginBundle();

            // a VDI client is refused when the server's device type names neither vdi nor vsp
            String deviceType;
            // When getValueOrDefault hands back the default "0", the type contains neither name,
            // so the client is refused.
            if (WorkManager.getInstance().getClientType() == ClientType.VDI
                    && (deviceType = (String) SystemConfiguration.getInstance().getValueOrDefault(2, "DeviceType", (Object) "0")) != null
                    && !deviceType.contains("vdi") && !deviceType.contains("vsp")) {
                activity.removeDialog(9);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.showDialog(12);
                    }
                });
                // Returning here skips the switch below, so a refused client never reaches
                // gotoAuthActivity.
                return;
            }
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.removeDialog(9);
                // Option 2 runs processUpdate, 3 shows dialog 4, and 4 shows dialog 5. Any other
                // value, such as 1, fetches the bundle first and then goes to gotoAuthActivity.
                switch (opt) {
                    case 2:
                        activity.processUpdate();
                        break;
                    case 3:
                        activity.showDialog(4);
                        break;
                    case 4:
                        activity.showDialog(5);
                        break;
                    default:
                        activity.gotoAuthActivity();
                }
            }
        });
    }
}
