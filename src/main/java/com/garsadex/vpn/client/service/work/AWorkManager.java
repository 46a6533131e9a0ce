package com.garsadex.vpn.client.service.work;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge to the aWork workspace app (AppUtils.AWORK_PACKAGE). When aWork is not installed the client runs in
 * its normal mode: start() leaves the work mode off, and the calls that need aWork tell the listeners it is gone.
 */
public class AWorkManager {
    private static final String TAG = "AWorkManager";
    private static AWorkManager instance;
    private final Context context;
    private final List<WorkStateListener> listeners = new ArrayList<WorkStateListener>();

    private AWorkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AWorkManager getInstance(Context context) {
        if (instance == null) {
            instance = new AWorkManager(context);
        }
        return instance;
    }

    public boolean isInstalled() {
        return installedPackage() != null;
    }

    private String installedPackage() {
        PackageManager pm = context.getPackageManager();
        for (String name : new String[] {AppUtils.AWORK_PACKAGE, AppUtils.AWORK_STD_PACKAGE}) {
            try {
                pm.getPackageInfo(name, 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not this one
            }
        }
        return null;
    }

    public void start() {
        Log.info(TAG, "start, aWork installed: " + isInstalled());
        WorkManager.getInstance().setWorking(isInstalled());
    }

    public void stop() {
        WorkManager.getInstance().stopWork();
    }

    public void refresh() {
        notifyListeners(isInstalled() ? WorkEvent.EVENT_RES_CHANGED : WorkEvent.EVENT_UNINSTALL);
    }

    public void refreshResources(ArrayList resources) {
        refresh();
    }

    public void handleFileNotFound() {
        notifyListeners(WorkEvent.EVENT_RES_CHANGED);
    }

    public void handleError() {
        if (!isInstalled()) {
            notifyListeners(WorkEvent.EVENT_UNINSTALL);
        }
    }

    public void startWorkArea(Activity activity) {
        String name = installedPackage();
        Intent intent = name == null ? null : context.getPackageManager().getLaunchIntentForPackage(name);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public synchronized void addListener(WorkStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(WorkStateListener listener) {
        listeners.remove(listener);
    }

    public void registerListener(WorkStateListener listener) {
        addListener(listener);
    }

    public void unregisterListener(WorkStateListener listener) {
        removeListener(listener);
    }

    private void notifyListeners(WorkEvent event) {
        List<WorkStateListener> copy;
        synchronized (this) {
            copy = new ArrayList<WorkStateListener>(listeners);
        }
        for (WorkStateListener listener : copy) {
            listener.onAWorkStateChanged(event);
        }
    }
}
