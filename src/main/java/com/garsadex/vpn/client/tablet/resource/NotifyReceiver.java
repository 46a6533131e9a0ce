/*
 * Forwards the MESSAGE_KEY_PERMISION string extra to the fragment's permission tip dialog.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** A part of the client needs a permission (com.garsadex.action.NEEDPERMISSION): say why. */
class NotifyReceiver extends BroadcastReceiver {
    final RcGrpFragment fragment;

    NotifyReceiver(RcGrpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored.
        if (RcGrpFragment.ACTION_NEEDPERMISSION.equals(intent.getAction())) {
            fragment.showPermissionTipDialog(intent.getStringExtra(RcGrpFragment.MESSAGE_KEY_PERMISION));
        }
    }
}
