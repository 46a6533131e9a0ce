package com.garsadex.vpn.client.tablet.resource;

import android.content.DialogInterface;

/** The gateway did not answer: load the resources again. */
class InitRetryListener implements DialogInterface.OnClickListener {
    final RcGrpFragment fragment;

    InitRetryListener(RcGrpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.initConfigInBackground();
    }
}
