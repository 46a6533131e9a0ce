/*
 * Holds one eagerly built instance whose init registers ActivityStackManager's instance for the
 * lifecycle callbacks of every activity in the process. The cast throws ClassCastException unless
 * getAppContext returns the Application object.
 */
package com.garsadex.vpn.client.service.manager;

import android.app.Application;

import com.garsadex.vpn.client.service.work.ActivityStackManager;

/** Sets up the process-wide services when the application starts. */
public class ServiceManager {
    private static final ServiceManager instance = new ServiceManager();

    public static ServiceManager getInstance() {
        return instance;
    }

    /**
     * Each call adds another registration, so every lifecycle event would reach the same object
     * once per call.
     */
    public void init() {
        ((Application) SFApplication.getAppContext())
                .registerActivityLifecycleCallbacks(ActivityStackManager.getInstance());
    }
}
