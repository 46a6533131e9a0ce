/*
 * Permission callback that sends both outcomes to onAllPermissionsGranted, so the activity carries
 * on whether some permissions were denied or granted.
 */
package com.garsadex.vpn.client.tablet;

import com.garsadex.vpn.client.tablet.utils.IRequestPermissionCallback;

class ConnectActivityClosure24 implements IRequestPermissionCallback {
    final ConnectActivity activity;

    ConnectActivityClosure24(ConnectActivity paramConnectActivity) {
        this.activity = paramConnectActivity;
    }

    public void onSomePermissionsDenied() {
        activity.onAllPermissionsGranted();
    }

    public void onSomePermissionsGranted() {
        activity.onAllPermissionsGranted();
    }
}
