/*
 * Click handler for the help button in the dialog built by RcListFragmentClosure5; it calls
 * WebResource.openL2tpHelp with the parent fragment's activity.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.View;

import com.garsadex.vpn.client.service.resource.WebResource;

class RcListFragment$5$1 implements View.OnClickListener {

    final RcListFragmentClosure5 dialog;

    RcListFragment$5$1(RcListFragmentClosure5 dialog) {
        this.dialog = dialog;
    }

    public void onClick(View view) {
        (new WebResource()).openL2tpHelp(this.dialog.fragment.mParentActivity);
    }
}
