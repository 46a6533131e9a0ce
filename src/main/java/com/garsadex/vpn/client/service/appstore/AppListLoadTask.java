/*
 * Fetches the app list on a background thread, then on the main thread sets the manager idle,
 * merges the result into it and notifies the manager's listener.
 */
package com.garsadex.vpn.client.service.appstore;

import android.os.AsyncTask;

import java.util.List;

class AppListLoadTask extends AsyncTask
{

    final AppManager2 manager;

    AppListLoadTask(AppManager2 appmanager)
    {
        super();
        manager = appmanager;
    }

    protected List loadAppList(Void params[])
    {
        return AppListFetcher.fetchAppList();
    }

    protected void applyLoadedApps(List list)
    {
        // Idle is set before merging, so refresh can start again even when the fetch returned
        // null.
        manager.state = AppManager2.STATE_IDLE;
        
        AppManager2.mergeLoadedApps(manager, list);
        
        if(manager.listener != null) {
            manager.listener.onAppListUpdate(manager);
        }
    }

    protected Object doInBackground(Object params[])
    {
        return loadAppList((Void[])params);
    }

    protected void onPostExecute(Object obj)
    {
        applyLoadedApps((List)obj);
    }
}
