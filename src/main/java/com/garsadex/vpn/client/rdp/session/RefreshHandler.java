/*
 * Calls notifyDataSetChanged on the adapter for every message, whatever its code, on the looper
 * this handler was created on; a null adapter does nothing.
 */
package com.garsadex.vpn.client.rdp.session;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

class RefreshHandler extends Handler {
    private BaseAdapter adapter = null;

    public RefreshHandler(BaseAdapter ap) {
        adapter = ap;
    }

    @Override
    public void handleMessage(Message msg) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
