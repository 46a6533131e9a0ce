/*
 * Authenticator for type 11 that sends a one-time login code from the request bundle to the
 * server's code login endpoint. sendRequest builds the URL from the host, a fixed path and the
 * query string from buildQueryParams. It stores the code in SettingCache as global_code and posts
 * it as dingtalk_code using the configured auth cipher. It returns the server's response text, or
 * null on a network exception.
 */
package com.garsadex.vpn.client.service.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.util.HashMap;
import java.util.Map;

/**
 * @PackgeName: com.garsadex.vpn.client.service.auth
 * @ClassName: DingtalkCodeAuthProvider
 * @Desc: 钉钉免密
 */
public class DingtalkCodeAuthProvider extends Authenticator {

    public DingtalkCodeAuthProvider() {
        super(11);
    }

    @Override
    protected String sendRequest(String host, Bundle data) {
        String url = String.format("%s%s%s", host, "/por/login_dingtalk.csp", buildQueryParams());

        String codevalue = data.getString("code");
        Log.i("codeauth","start codeauth ,url is "+url);
        // Logs only whether a code is present, never the code itself.
        Log.i("codeauth","code is  "+ (TextUtils.isEmpty(codevalue) ? "empty" : "present"));

        // The code is stored before the request, so it is kept even when the request fails.
        SettingCache.getInstance().putGlobal("global_code", codevalue);

        Map<String, String> keyValue = new HashMap<>();
        keyValue.put("dingtalk_code", codevalue);
        String cipherSuite = SystemConfiguration.getInstance().getAuthCipher();
        HttpConnect httpConnect = new HttpConnect();
        String dingtalk_auth_result = null;
        try {
            dingtalk_auth_result = httpConnect.requestStringWithURL(url, keyValue, "POST", cipherSuite);
        } catch (Exception e) {
            com.garsadex.vpn.client.service.utils.logger.Log.warn("CodeAuth", "Network exception.", e);
            return null;
        }
        Log.i("codeauth", "code auth result is " + dingtalk_auth_result);
        com.garsadex.vpn.client.service.utils.logger.Log.info("codeauth", "code auth result is " + dingtalk_auth_result);
        return dingtalk_auth_result;
    }
}
