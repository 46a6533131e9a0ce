/*
 * Calls stopVpnService with the fragment's parent activity, read when the thread runs, so the
 * caller does not wait for the stop.
 */
package com.garsadex.vpn.client.tablet.resource;

import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;

/** Stops the L3VPN service off the UI thread. */
class L3vpnStopThread extends Thread {
    final RcGrpFragment fragment;

    L3vpnStopThread(RcGrpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        SvpnServiceManager.getInstance().stopVpnService(fragment.mParentActivity);
    }
}
