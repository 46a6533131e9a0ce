/*
 * Performs USB-key certificate login: builds the login_cert.csp URL, passes the cookie, key id and
 * PIN to a native request, and returns the reply body with its HTTP header removed. The literal
 * reply "pinError" is returned unparsed, so callers can tell a rejected PIN from a null failure.
 */
package com.garsadex.vpn.client.service.auth;

import android.os.Bundle;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.network.HttpResponseParser;

import java.io.IOException;

class DKeyAuth$DKeyAuth22 {
    final DKeyAuth owner;

    DKeyAuth$DKeyAuth22(DKeyAuth auth) {
        super();
        owner = auth;
    }

    private native String usbcertHttpRequest(String url, String cookie, String id, String pin);

    public String requestDKeyAuth(String host, Bundle parameters) {
        HttpConnect conn = new HttpConnect();
        // A missing TWFID cookie becomes an empty string; otherwise it is sent as a "TWFID=value"
        // pair.
        String cookie = conn.getCookie(host, "TWFID");
        if (cookie == null) {
            cookie = "";
        } else {
            cookie = "TWFID=" + cookie;
        }
            // The key id is read from the "fileName" bundle entry and the PIN from "password".
            String userId = parameters.getString("fileName");
            String pin_key = parameters.getString("password");
            String xurl = host + "/por/login_cert.csp";
            String url = xurl + owner.buildQueryParams();
            Log.error(DKeyAuth.logTag, "doRequestAuth url = " + url);

            String result = usbcertHttpRequest(url, cookie, userId, pin_key);
            Log.error(DKeyAuth.logTag, "result = " + result);
            if (result == null) {
                Log.error(DKeyAuth.logTag, "JNI doCertAuth failed!");
                return null;
            } else if (result.equals("pinError")) {
                return result;
            }

            HttpResponseParser parser = new HttpResponseParser();
            try {
                result = parser.parseHttpHeader(result);
            } catch (IOException e) {
                Log.error(DKeyAuth.logTag, "Parse HTTP header failed!");
                return null;
            }
        if (result == null) {
            Log.error(DKeyAuth.logTag, "Parse HTTP header failed!");
            return null;
        } else {

            return result;
        }
    }
}
