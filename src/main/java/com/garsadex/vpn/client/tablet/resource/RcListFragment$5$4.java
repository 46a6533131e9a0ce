/*
 * Neutral-button handler for the RcListFragmentClosure5 dialog; it starts whatever activity
 * answers the android.net.vpn.SETTINGS intent action.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.DialogInterface;
import android.content.Intent;

class RcListFragment$5$4 implements DialogInterface.OnClickListener {

    final RcListFragmentClosure5 dialog;

    RcListFragment$5$4(RcListFragmentClosure5 dialog) {
        this.dialog = dialog;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent("android.net.vpn.SETTINGS");
        // Started through the DialogFragment, so the dialog must still be attached to an activity
        // when the button is pressed.
        this.dialog.startActivity(intent);
    }
}
