/*
 * Authenticator for type 6 that reads the user's challenge answer from the bundle key challenge
 * and posts it as svpn_inputradius to the server's RADIUS login endpoint. It uses the configured
 * auth cipher and takes the query string from buildQueryParams. It returns the server's response
 * text, or null when the request throws.
 */
package com.garsadex.vpn.client.service.auth;

import android.os.Bundle;

import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.util.HashMap;
import java.util.Map;

/**
 * @className: RadiusAuthProvider
 * @package: com.garsadex.vpn.client.service.auth
 * @describe: 认证提供者, radius认证
 */
public class RadiusAuthProvider extends Authenticator {
    private final static String TAG = "r";

    public RadiusAuthProvider() {
        super(6);
    }

    @Override
    protected String sendRequest(String host, Bundle bundle) {
        String url = String.format("%s%s%s", host, "/por/login_radius.csp", buildQueryParams());
        Map<String, String> parameters = new HashMap<>();
        String passwd = bundle.getString("challenge");
        parameters.put("svpn_inputradius", passwd);
        String cipherSuite = SystemConfiguration.getInstance().getAuthCipher();
        HttpConnect httpConnect = new HttpConnect();
        try {
            return httpConnect.requestStringWithURL(url, parameters, "POST", cipherSuite);
        } catch (Exception e) {
            Log.warn(TAG, "Network exception.", e);
        }
        return null;
    }
}
