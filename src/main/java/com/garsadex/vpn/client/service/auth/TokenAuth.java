/*
 * Submits a token code (type 7): it posts the bundle's "token" value as svpn_inputtoken to
 * login_token.csp with the auth cipher, and the reply text returns to Authenticator.authenticate
 * for parsing.
 */
package com.garsadex.vpn.client.service.auth;

import android.os.Bundle;

import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.util.HashMap;
import java.util.Map;

/**
 * Handle token authentication.
 *
 */
public class TokenAuth extends Authenticator {

    private static final String TAG = "an";

    public TokenAuth() {
        super(7);
    }

    /**
     * A missing token puts null into the request map. A network exception returns null, which
     * authenticate records as -1.
     */
    @Override
    protected String sendRequest(String r, Bundle saved) {
        // Construct the real request url.
        String url = r + "/por/login_token.csp" + buildQueryParams();

        // Get the input token.
        String token = saved.getString("token");

        // Prepare the request content.
        @SuppressWarnings("rawtypes")
        Map<String, String> requestContent = new HashMap();
        requestContent.put("svpn_inputtoken", token);

        // Send the input token to the server.
        String cipher = SystemConfiguration.getInstance().getAuthCipher();
        HttpConnect con = new HttpConnect();
        String content;
        try {
            content = con.requestStringWithURL(url, requestContent, "POST", cipher);
        } catch (Exception e) {
            Log.warn(TAG, "Network exception.", e);
            return null;
        }

        return content;
    }

}
