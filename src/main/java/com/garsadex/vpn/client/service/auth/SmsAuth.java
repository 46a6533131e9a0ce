/*
 * Handles SMS code login (type 2). sendRequest posts the entered code to login_sms1.csp with the
 * auth cipher. postSmsCode posts to post_sms.csp with no parameters and returns the server's
 * numeric reply. The static fetchSmsSettings scrapes three values out of login_sms.csp into
 * SettingCache, and Authenticator.authenticate also calls it when the next step is type 2 or 3.
 */
package com.garsadex.vpn.client.service.auth;

import android.os.Bundle;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Handle sms authentication.
 *
 */
public class SmsAuth extends Authenticator {

    private static final String TAG = "am";

    public SmsAuth() {
        super(2);
    }

    /**
     * Returns 0 on success, and -1 on a network failure, a null or empty body, or a matching line
     * without a quoted value. Settings found before such a line stay stored. Lines without any of
     * the markers are ignored.
     */
    public static int fetchSmsSettings(Authenticator auth) {
        String u = auth.getHost() + "/por/login_sms.csp";

        HttpConnect conn = new HttpConnect();
        String content;
        try {
            content = conn.requestStringWithURL(u, /*no parameters*/null, "POST", /*no cipher*/null);
        } catch (Exception e) {
            Log.warn(TAG, "Network exception.", e);
            e.printStackTrace();
            return -1;
        }

        if (content == null) {
            return -1;
        }
        if ("".equals(content)) {
            return -1;
        }

        String sData = content;

        BufferedReader b = new BufferedReader(
                new InputStreamReader(new ByteArrayInputStream(sData.getBytes())));

        try {
            String line;
            while ((line = b.readLine()) != null) {
                // The value is the text after the line's first double quote. For example, 'var
                // g_DisableTime = "60";' splits into three parts, and parts[1] is "60". The
                // else-if chain means a line is checked against the later markers only if it
                // misses the earlier ones.
                if (line.contains("g_DisableTime") && line.contains("var")) {
                    String[] parts = line.split("\"");
                    if (parts.length < 2) {
                        return -1;
                    } else {
                        SettingCache.getInstance().putSetting("settings.sms.countdown", (Object)parts[1]);
                    }
                } else if (line.contains("phone ") && line.contains("var")) {
                    String[] parts = line.split("\"");
                    if (parts.length < 2) {
                        return -1;
                    } else {
                        SettingCache.getInstance().putSetting("settings.sms.phone.num", (Object)parts[1]);
                    }
                } else if (line.contains("smsApps ") && line.contains("var")) {
                    String[] parts = line.split("\"");
                    if (parts.length < 2) {
                        return -1;
                    } else {
                        SettingCache.getInstance().putSetting("settings.sms.moa", (Object)parts[1]);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * A missing smsCode puts null into the request map. A network exception returns null, which
     * authenticate records as -1.
     */
    @Override
    protected String sendRequest(String u, Bundle loginBundle) {
        // Add parameters to URL.
        u += "/por/login_sms1.csp" + buildQueryParams();

        // Get sms code.
        String smsCode = loginBundle.getString("smsCode");

        // Prepare request content.
        @SuppressWarnings("rawtypes")
        Map<String, String> reqContent = new HashMap();
        reqContent.put("svpn_inputsms", smsCode);

        String cipher = SystemConfiguration.getInstance().getAuthCipher();

        HttpConnect conn = new HttpConnect();
        String content;
        try {
            content = conn.requestStringWithURL(u, reqContent, "POST", cipher);
        } catch (Exception e) {
            Log.warn(TAG, "Network exception.", e);
            return null;
        }

        return content;
    }

    /**
     * Returns -1 on a network exception, -2 for a null or non-numeric body, and otherwise the
     * trimmed integer. SMS settings are refreshed after every request that did not throw, even
     * when the reply is unusable.
     */
    public int postSmsCode() {
        // Get server URL
        String validateUrl = getHost() + "/por/post_sms.csp" + buildQueryParams();

        // Post request to server
        HttpConnect conn = new HttpConnect();
        String content;
        try {
            content = conn.requestStringWithURL(validateUrl, /* no parameters */null, "POST", /* no cipher */null);
        } catch (Exception e) {
            Log.warn(TAG, "Network exception.", e);
            return -1;
        }

        // Update the sms configure
        fetchSmsSettings(this);

        // Parse response, as an integer code
        if (content == null) {
            return -2;
        }
        try {
            return Integer.parseInt(content.trim());
        } catch (NumberFormatException e) {
            return -2;
        }
    }

}
