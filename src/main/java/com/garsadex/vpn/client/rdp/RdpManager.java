package com.garsadex.vpn.client.rdp;

import android.content.Context;

/** Keeps the application context for remote desktop sessions started in VDI mode. */
public class RdpManager {
    private static final RdpManager instance = new RdpManager();
    private Context context;

    public static RdpManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
