/*
 * Records the activities of the process as they are created and destroyed, and hands out a
 * snapshot so that an exit can finish every activity listed. It receives these callbacks only once
 * it has been registered with the Application. The list is guarded by the instance's lock, so
 * adding, removing and copying do not overlap.
 */
package com.garsadex.vpn.client.service.work;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The activities alive in this process, so that an exit can finish them all. */
public class ActivityStackManager implements Application.ActivityLifecycleCallbacks {
    private static final ActivityStackManager instance = new ActivityStackManager();
    private final List<Activity> activities = new ArrayList<Activity>();

    public static ActivityStackManager getInstance() {
        return instance;
    }

    public synchronized List<Activity> getActivityList() {
        // Returns a copy, so a caller can finish activities while onActivityDestroyed removes them
        // from the live list.
        return new ArrayList<Activity>(activities);
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
