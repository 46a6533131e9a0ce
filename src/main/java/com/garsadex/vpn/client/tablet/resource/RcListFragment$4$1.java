/*
 * Click handler for the help button in the dialog built by RcListFragmentClosure4; it calls
 * WebResource.openHelp with the parent fragment's activity.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.View;

import com.garsadex.vpn.client.service.resource.WebResource;

class RcListFragment$4$1 implements View.OnClickListener {

    final RcListFragmentClosure4 dialog;

    RcListFragment$4$1(RcListFragmentClosure4 dialog) {
        this.dialog = dialog;
    }

    public void onClick(View view) {
        (new WebResource()).openHelp(this.dialog.fragment.mParentActivity);
    }
}
