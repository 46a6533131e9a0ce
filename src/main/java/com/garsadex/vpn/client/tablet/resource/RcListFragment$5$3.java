/*
 * Positive-button handler for the RcListFragmentClosure5 dialog: it sets the global l2tp_enable
 * flag, then tries again to open the resource the parent fragment has selected.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.DialogInterface;

import com.garsadex.vpn.client.service.resource.ResourceBase;
import com.garsadex.vpn.client.service.resource.WebResource;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;

import java.util.Map;

class RcListFragment$5$3 implements DialogInterface.OnClickListener {

    final RcListFragmentClosure5 dialog;

    RcListFragment$5$3(RcListFragmentClosure5 dialog) {
        this.dialog = dialog;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        // The flag is stored first, so it is set even when no resource is selected or the lookup
        // below finds nothing.
        SettingCache.getInstance().putGlobal("l2tp_enable", Boolean.valueOf(true));
        // "-1" in mCurrentRcId means no resource is current; in that case the click only records
        // the flag.
        if (!this.dialog.fragment.mCurrentRcId.equals("-1")) {
            Map rc = RcSettings.getInstance().getRc(this.dialog.fragment.mCurrentRcId);
            if (rc != null) {
                ResourceBase visitor = this.dialog.fragment.getVisitor(rc);
                // The cast is unchecked, so getVisitor must return a WebResource here or a
                // ClassCastException is thrown; web services open directly and anything else shows
                // activity dialog 3.
                if (((WebResource) visitor).isWebService(rc)) {
                    visitor.open(this.dialog.fragment.mParentActivity, rc);
                } else {
                    this.dialog.fragment.mParentActivity.showDialog(3);
                }
            }
        }

    }
}
