/*
 * Listens for broadcasts and tells its owning service to stop its thread, only for the
 * ACTION_STOP_TIMEQRY action.
 */
package com.garsadex.vpn.client.service.timeqry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * stop active receiver
 */
class StopQueryReceiver extends BroadcastReceiver {
    final TimeQryService service;

    StopQueryReceiver(TimeQryService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The null check comes first, and every other action is ignored.
        if (null != intent && "com.garsadex.action.ACTION_STOP_TIMEQRY".equals(intent.getAction())) {
            Log.info(TimeQryService.TAG, "prepare stop Timeqry.");
            service.stopThread();
        }
    }
}
