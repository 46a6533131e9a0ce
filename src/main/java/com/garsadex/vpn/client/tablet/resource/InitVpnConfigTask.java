/*
 * doInBackground, on a worker thread, fetches the configuration and then the resource list, loads
 * each into its settings holder and applies the fragment's dependent settings. onPostExecute, on
 * the UI thread, runs the success sequence, shows the offline UI, or offers a retry or the failure
 * prompt.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.os.AsyncTask;

import com.garsadex.vpn.client.service.data.DataManager;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * After login: loads the gateway's configuration (conf.csp), the resource list (rclist.csp) and the logo, then
 * starts what the session needs and shows the groups. An offline login shows what the client has.
 */
class InitVpnConfigTask extends AsyncTask<Void, Void, Integer> {
    private static final int INIT_FAILURE = 0;
    private static final int INIT_SUCCESS = 1;
    private static final int INIT_OFFLINE = 2;

    final RcGrpFragment fragment;
    /**
     * Set only when a fetch returned nothing, so onPostExecute can offer a retry instead of the
     * plain failure.
     */
    private boolean mNoReply = false;

    InitVpnConfigTask(RcGrpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (fragment.isOfflineLogin) {
            return INIT_OFFLINE;
        }
        DataManager dm = DataManager.getInstance();
        String conf = (String) dm.fetchConfig();
        // The resource list is not requested when the configuration fetch already failed.
        String rclist = conf == null ? null : (String) dm.fetchResourceList();
        if (conf == null || rclist == null) {
            mNoReply = true;
            return INIT_FAILURE;
        }
        if (!SystemConfiguration.getInstance().loadConfigMap(3, conf)) {
            Log.warn(RcGrpFragment.TAG, "load conf.csp failed");
            return INIT_FAILURE;
        }
        // Runs only after the configuration loaded, and before the resource list is parsed.
        fragment.setTwfConfig();
        if (!RcSettings.getInstance().load(rclist)) {
            Log.warn(RcGrpFragment.TAG, "load rclist.csp failed");
            return INIT_FAILURE;
        }
        fragment.initCustomLogoConfig();
        return INIT_SUCCESS;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The activity may have gone while the task ran; then nothing is shown.
        if (fragment.mParentActivity == null || fragment.mParentActivity.isFinishing()) {
            return;
        }
        // Assigned on every result, failure included.
        fragment.mRcGroups = RcSettings.getInstance().getGroups();
        switch (result) {
        case INIT_SUCCESS:
            fragment.handleEfs();
            // Dialog 4 is the L3VPN starting progress. It is shown before the service starts, so
            // SvpnServiceHandler's removeDialog(4) finds it.
            fragment.mParentActivity.showDialog(4);
            fragment.handleL3VpnService();
            fragment.startTimeQuery();
            fragment.initUI();
            fragment.handleBusiness();
            break;
        case INIT_OFFLINE:
            fragment.initUI();
            break;
        default:
            if (mNoReply) {
                fragment.onInitTryAgain();
            } else {
                fragment.onInitFailure();
            }
            break;
        }
    }
}
