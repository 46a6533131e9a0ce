/*
 * Posts a logout request for an old session id to the cached global host on a background thread.
 * The result then goes back to the owning service on the UI thread: on failure the service shuts
 * down, and on success the current twfid setting is handed to it. Callers must execute the task
 * with the old id as the first argument.
 */
package com.garsadex.vpn.client.service.timeqry;

import android.os.AsyncTask;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

/**
 * send old twfId
 */
class LogoutTask extends AsyncTask<String, Void, Boolean> {
    final TimeQryService service;

    LogoutTask(TimeQryService service) {
        this.service = service;
    }

    /**
     * params[0] must be the old session id, placed into the query string as given.
     */
    protected Boolean sendLogoutRequest(String... params) {
        SettingCache cache = SettingCache.getInstance();
        // get host
        String host = (String) cache.getGlobal("global_host");
        // http request
        String url = host + "/por/timequery.csp?msg=logout&oldsessid=" + params[0]
                + "&allocateVip=1";
        // get encryped auth parameter
        String authCipher = SystemConfiguration.getInstance().getAuthCipher();
        // make http connection
        HttpConnect httpConn = new HttpConnect();
        httpConn.setTimeOut(3000); // 3s time out

        // The response body is ignored, so success means only that the request returned without
        // throwing within the 3 s timeout.
        try {
            httpConn.requestStringWithURL(url, null,
                    "POST", authCipher);

        } catch (Exception e1) {
            Log.debug("EasyConn", String.format(
                    "request service exception:%s", host));
            // Any exception, including a timeout, counts as failure.
            return false;
        }
        return true;
    }

    protected void onLogoutResult(Boolean params) {
        // get current Twfid
        SettingCache cache = SettingCache.getInstance();
        if (!params) {
            service.handleShutdown(null);
        } else {
            String newTwfId = (String) cache
                    .getSetting("twfid.twfid");
            if (newTwfId == null) {
                // An empty string stands in for a missing setting, so updateEfsSession is never
                // given null.
                newTwfId = "";
            }
            service.updateEfsSession(newTwfId);
        }
        // Cleared on both branches, so the service sees no task in flight once a result has been
        // handled.
        service.logoutTask = null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return sendLogoutRequest(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onLogoutResult(result);
    }
}
