/*
 * Config-button handler for an icon cell: the clicked view's tag holds the resource id that
 * getView stored, and that id is passed to the fragment's onConfigButtonClick.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.View;

class RcListFragment$RcIconAdapter$1 implements View.OnClickListener {

    final RcListFragment$RcIconAdapter adapter;

    RcListFragment$RcIconAdapter$1(RcListFragment$RcIconAdapter adapter) {
        this.adapter = adapter;
    }

    public void onClick(View view) {
        String rcId = (String) view.getTag();
        this.adapter.fragment.onConfigButtonClick(rcId);
    }
}
