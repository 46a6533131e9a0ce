/*
 * Process-wide holder of one EventBus and a ServiceHub built on it. setApplication must run before
 * the first getInstance, because creating the instance reads the stored Application's context; any
 * later setApplication call is logged and ignored.
 */
package com.garsadex.vpn.client.service.init;

import android.app.Application;

import com.garsadex.vpn.client.service.notify.ServiceHub;
import com.garsadex.vpn.client.service.utils.logger.Log;

import de.greenrobot.event.EventBus;

public class AppState {

    private final EventBus eventBus = new EventBus();

    private final ServiceHub eventManager = new ServiceHub (application.getApplicationContext(),
            eventBus);

    private static Application application;

    AppState() {
    }

    public static void setApplication( Application application ) {
        if ( null != AppState.application ) {
            Log.info("EasyConnectAppState", "set application mutial times, igonre it");
            return;
        }
        AppState.application = application;
    }

    public static AppState getInstance() {
        return AppStateHolder.instance;
    }

    public ServiceHub getEventManager() {
        return eventManager;
    }
}
