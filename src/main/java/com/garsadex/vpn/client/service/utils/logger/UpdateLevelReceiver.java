package com.garsadex.vpn.client.service.utils.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Applies the log level that {@link Log#sendLevelUpdate} broadcasts to this process. */
public class UpdateLevelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.setLevel(context, intent.getIntExtra("Log.Notify.Level", Log.level));
    }
}
