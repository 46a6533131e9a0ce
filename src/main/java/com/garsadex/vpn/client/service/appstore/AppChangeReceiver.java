/*
 * Relays package broadcasts to the listener held by the given AppManager: a package-removed action
 * calls onAppRemoved, and any other action is handled as an install completion. Both calls pass
 * the intent's data string, and nothing happens while no listener is set.
 */
package com.garsadex.vpn.client.service.appstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards package removal and install broadcasts to the AppManager's listener.
 */
class AppChangeReceiver extends BroadcastReceiver 
{
    final AppManager manager;

    AppChangeReceiver(AppManager manager2)
    {
        manager = manager2;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(manager.listener != null)
        {
            if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
                manager.listener.onAppRemoved(intent.getDataString());
            else
                manager.listener.onInstallComplete(intent.getDataString());
        }
    }
}
