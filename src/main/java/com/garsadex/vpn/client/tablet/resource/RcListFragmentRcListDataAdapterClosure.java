/*
 * Config-button handler for list rows: it reads the resource id stored in the clicked view's tag
 * and passes it to the fragment's onConfigButtonClick.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.View;

class RcListFragmentRcListDataAdapterClosure implements View.OnClickListener {

    final RcListDataAdapter adapter;

    RcListFragmentRcListDataAdapterClosure(RcListDataAdapter adapter) {
        this.adapter = adapter;
    }

    public void onClick(View view) {
        String rcId = (String) view.getTag();
        this.adapter.fragment.onConfigButtonClick(rcId);
    }
}
