/*
 * Any broadcast it receives makes the fragment reload its EasyFile data; the intent's contents are
 * not read.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The transfer list changed (com.garsadex.efs.change.transfer): refresh the EasyFile pane. */
class TransferReceiver extends BroadcastReceiver {
    final RcGrpFragment fragment;

    TransferReceiver(RcGrpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.updateEsData();
    }
}
