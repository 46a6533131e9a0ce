package com.garsadex.vpn.client.tablet.resource;

import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.R;

/**
 * Events of the L3VPN service (SvpnServiceManager.notifyUser): the "starting" dialog goes, and the errors are
 * shown: 7 address conflict, 8 address taken by another login, 9 no address left, 10 other address error,
 * 11 device not supported, 14 the service did not start.
 */
class SvpnServiceHandler extends Handler {
    final RcGrpFragment fragment;

    SvpnServiceHandler(RcGrpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.c(RcGrpFragment.TAG, "l3vpn event " + msg.what);
        RcNavActivity activity = fragment.mParentActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.removeDialog(4);
        int text;
        switch (msg.what) {
        case 7:
            text = R.string.l3vpn_ip_conflict;
            break;
        case 8:
            text = R.string.l3vpn_ip_kick;
            break;
        case 9:
            text = R.string.l3vpn_ip_shortage;
            break;
        case 10:
            text = R.string.l3vpn_ip_other;
            break;
        case 11:
            text = R.string.l3vpn_device_not_support;
            break;
        case 14:
            text = R.string.l3vpn_start_failed;
            break;
        default:
            return;
        }
        activity.showAlertMsg(activity, R.string.dialog_msg, text);
    }
}
