/*
 * Calls the parent activity's svpnLogout with 1 when the button it is attached to is pressed; the
 * dialog and the button are not inspected.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.DialogInterface;

/** The resources could not be loaded: log out. */
class InitFailureListener implements DialogInterface.OnClickListener {
    final RcGrpFragment fragment;

    InitFailureListener(RcGrpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.mParentActivity.svpnLogout(1);
    }
}
