/*
 * Broadcast receiver that reacts when mobile or Wi-Fi data reports connected. It pushes the owning
 * TimeQryService's timeoutTime to now plus its sessionTimeout, and asks SvpnServiceManager to
 * fetch DNS again.
 */
package com.garsadex.vpn.client.service.timeqry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;

class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // A null NetworkInfo counts as not connected. With neither network connected, the
        // broadcast is ignored and the deadline stays as it is.
        if ((gprs != null && gprs.isConnected()) || (wifi != null && wifi.isConnected())) {

            service.timeoutTime = System.currentTimeMillis() + service.sessionTimeout;

            // 标记：需要重新获取DNS
            SvpnServiceManager.getInstance().setShouldRegetDns();
        }
    }

    final TimeQryService service;

    NetworkChangeReceiver(TimeQryService service) {
        this.service = service;
    }
}
