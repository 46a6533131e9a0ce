/*
 * On the Timer thread, marks the owning item's state as 1 and posts an empty message for
 * RefreshHandler to refresh the adapter.
 */
package com.garsadex.vpn.client.rdp.session;

import android.os.Handler;
import android.widget.BaseAdapter;

import java.util.TimerTask;

class RefreshTask extends TimerTask {
    private Handler handler = null;
    final RefreshItem owner;

    public RefreshTask(RefreshItem item, BaseAdapter adapter) {
        owner = item;
        // Created here, so the handler uses the Looper of the thread that builds this task, which
        // must have one.
        handler = new RefreshHandler(adapter);
    }
    
    @Override
    public void run() {
        owner.state = 1;
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }
}
