package com.garsadex.vpn.client.tablet.resource;

import android.content.DialogInterface;

/** The password reminder was read: go on to the default resource. */
class PwpRemindListener implements DialogInterface.OnClickListener {
    final RcGrpFragment fragment;

    PwpRemindListener(RcGrpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.goDefaultPage();
    }
}
