/*
 * Holds the client's work mode as one process-wide instance that init creates and getInstance
 * returns. getInstance returns null until init runs, and a later init replaces the instance and
 * its state. The working and stopping flags are changed only by setWorking and stopWork, and every
 * query is derived from them, from clientType and from the AWorkManager check.
 */
package com.garsadex.vpn.client.service.work;

import android.content.Context;

/** The client's work mode: NORMAL unless aWork runs it as a component (EMM or VDI). */
public class WorkManager {
    private static WorkManager instance;
    private final Context context;
    private ClientType clientType = ClientType.NORMAL;
    private boolean working;
    private boolean stopping;

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        // A new instance starts with working and stopping false and clientType NORMAL.
        instance = new WorkManager(context);
    }

    public static synchronized WorkManager getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return AWorkManager.getInstance(context).isInstalled();
    }

    public boolean isComponentModel() {
        return clientType != ClientType.NORMAL;
    }

    public boolean isShareTunnelMode() {
        return isComponentModel() && working;
    }

    public boolean isVdiMode() {
        return clientType == ClientType.VDI;
    }

    public boolean isActive() {
        return isEnabled() && working;
    }

    /** aWork is there but does not run the client: no tunnel, no keep-alive. */
    public boolean isOffline() {
        return isEnabled() && !working;
    }

    public boolean isRunning() {
        return working;
    }

    public boolean isWorking() {
        // False while a stop is pending, even though stopWork has already cleared working.
        return working && !stopping;
    }

    public boolean isStopping() {
        return stopping;
    }

    public ClientType getClientType() {
        return clientType;
    }

    void setWorking(boolean working) {
        this.working = working;
        // Starting or ending work clears any pending stop.
        this.stopping = false;
    }

    public void stopWork() {
        // Stopping is set only when work was running. For example, working true then stopWork
        // gives isRunning false and isStopping true. Calling stopWork while idle leaves both flags
        // false.
        stopping = working;
        working = false;
    }
}
