/*
 * Probes on a background thread whether the PPTP detection address answers HTTPS on the real
 * line's port. Any non-null response sets the global pptp_enable flag to true. A null response or
 * any exception is only logged, and nothing here sets the flag back to false.
 */
package com.garsadex.vpn.client.service.resource;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

final class PptpTestThread extends Thread {

    final SystemConfiguration settings;

    PptpTestThread(SystemConfiguration settings){
        this.settings = settings;
    }

    @Override
    public void run() {
        try{
            String detHost = (String) settings.getValue(
                    3, "Other.pptp_detaddr");
            int detPort = settings.getRealLine().getPort();

            String url = String.format("https://%s:%d", detHost, detPort);

            HttpConnect http = new HttpConnect();
            // The connection gets a timeout value of 2000 so that a silent address does not hold
            // the thread long.
            http.setTimeOut(2000);
            String resp = http.requestStringWithURL(url, null, "GET", null);

            // Only the presence of a response counts; its content is not examined.
            if(resp != null){
                Log.d("resource", "pptp test success!");
                SettingCache.getInstance().putGlobal("pptp_enable", true);
            }
        }catch(Exception e){
            Log.d("resource", "PPTP test error!" + e.getMessage());
        }
    }

}
