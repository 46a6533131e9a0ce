/*
 * Runnable that finishes the activity and then kills the app's own process using its own pid.
 */
package com.garsadex.vpn.client.tablet;

import android.os.Process;

class ConnectActivityClosure7 implements Runnable {
    final ConnectActivity activity;

    ConnectActivityClosure7(ConnectActivity paramConnectActivity) {
        this.activity = paramConnectActivity;
    }

    public void run() {
        activity.finish();
        Process.killProcess(Process.myPid());
    }
}
