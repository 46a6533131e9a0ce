/*
 * Keeps one shared, ordered list of AppDownloadInfo entries and refreshes it through
 * AppListLoadTask. refresh starts a task unless one is already loading. When the task finishes,
 * mergeApps replaces the list with the fetched one and carries over existing entries in states 3
 * and 4 that match on app id and version. sortApps then regroups the list. The state and listener
 * fields are package-visible because the load task resets state and notifies the listener from its
 * onPostExecute.
 */
package com.garsadex.vpn.client.service.appstore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the app store's app list and refreshes it from the server.
 */
public class AppManager2 
{

    AppListListener listener = null;

    /**
     * STATE_LOADING while a fetch task is outstanding and STATE_IDLE otherwise; refresh reads it
     * so that only one task runs at a time.
     */
    int state;

    private List apps = null;

    private Date lastUpdate = null;

    static AppManager2 instance = null;

    private static int STATE_LOADING = 1;
    
    static int STATE_IDLE = 0;

    private AppManager2()
    {
        apps = new ArrayList();
        // lastUpdate starts at epoch zero and is set to the current time only after a merge with a
        // non-null list.
        lastUpdate = new Date(0L);
        state = STATE_IDLE;
    }

    /**
     * Creates the shared instance on first use; the second check under the class lock stops two
     * callers from each building one.
     */
    public static AppManager2 getInstance()
    {
        if(instance == null) {
        
        	synchronized(AppManager2.class) {
	            if(instance == null) {
	                instance = new AppManager2();
	            }
        	}

        }
        return instance;
    }

    static void mergeLoadedApps(AppManager2 manager, List list)
    {
        manager.mergeApps(list);
    }

    private void mergeApps(List old)
    {
    	// no list from the server: just re-sort the current one
        if(old == null) {
            sortApps();
            return;
        }
        Object oldApp;
        int x;
        // Only current entries in install state 3 or 4 are carried over. Each fetched entry with
        // the same app id and version is replaced by the existing object, which keeps its own
        // fields and takes the fetched note.
        for(x = 0; x < apps.size(); x++)
        {
            oldApp = (AppDownloadInfo)apps.get(x);
            if(((AppDownloadInfo) (oldApp)).getInstallState() != 3 && ((AppDownloadInfo) (oldApp)).getInstallState() != 4) {
                continue;
            }
            
            // find the same app in the fetched list
            for(int y = 0; y < old.size(); y++)
            {
                Object newApp = (AppDownloadInfo)old.get(y);
                if(!((AppDownloadInfo) (newApp)).getAppId().equals(((AppDownloadInfo) (oldApp)).getAppId()) || !((AppDownloadInfo) (newApp)).getVersion().equals(((AppDownloadInfo) (oldApp)).getVersion())) {
                    continue;
                }
             
                // keep the existing entry, taking the fetched note
                ((AppDownloadInfo) (oldApp)).setNote(((AppDownloadInfo) (newApp)).getNote());
                old.set(y, oldApp);
            }

        }

        // The fetched list, including any carried-over objects, becomes the whole list, so entries
        // missing from the reply are dropped.
        apps.clear();
        apps.addAll(old);
        sortApps();
        lastUpdate = new Date();
    }

    /**
     * Drops the shared instance so the next getInstance builds a fresh, empty one; a task already
     * running still holds the old object.
     */
    public static void clearInstance()
    {
        if(instance != null)
        {
        
        	synchronized(AppManager2.class) {
	            instance = null;
        	}

        }
    }

    private void sortApps()
    {
        List installed = new ArrayList();
        
        List formerInstalled = new ArrayList();
        
        List notInstalled = new ArrayList();
        
        // newest first
        Collections.sort(apps, new AppManagerTimeComparator(this));
        Object target;
        // Grouping keeps the timestamp order from the sort above because Collections.sort is
        // stable. State 2, and states 3 or 4 with download state 2, go first. State 0, and states
        // 3 or 4 with any other download state, go next. State 1 goes last, and any other state is
        // dropped.
        for(Iterator it = apps.iterator(); it.hasNext(); )
        {
            target = (AppDownloadInfo)it.next();
            switch(((AppDownloadInfo) (target)).getInstallState())
            {
	            case 1: {
	                formerInstalled.add(target);
	                break;
	            }
	
	            case 3:
	            case 4:
	                if(((AppDownloadInfo) (target)).getDownloadState() == 2)
	                {
	                    installed.add(target);
	                    break;
	                }
	                // fall through
	
	            case 0:
	                notInstalled.add(target);
	                break;

	            case 2:
	                installed.add(target);
            }
        }

        // concat result
        apps.clear();
        apps.addAll(installed);
        apps.addAll(notInstalled);
        apps.addAll(formerInstalled);
    }

    public void setListener(AppListListener listener)
    {
        this.listener = listener;
    }

    public List getApps()
    {
        // Returns the live list, so callers see it change after each merge and sort.
        return apps;
    }

    public void refresh()
    {
        // A call made while loading is ignored; the task sets state back to idle when it
        // completes.
        if(state != STATE_LOADING)
        {
            (new AppListLoadTask(this)).execute(new Void[0]);
            state = STATE_LOADING;
        }
    }

    public boolean hasPinnedTop()
    {
        // True only when the list is non-empty and its first entry has install state 2.
        if(apps.size() > 0 && ((AppDownloadInfo)apps.get(0)).getInstallState() == 2)
            return true;
        else
            return false;
    }
}
