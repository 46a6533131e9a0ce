/*
 * Performs certificate login by passing the URL, the session cookie, the certificate file name and
 * a device-derived password to a native HTTP request, then strips the HTTP header from the raw
 * reply. CertAuth creates one per request and passes itself, so the query string comes from the
 * owner's buildQueryParams. Cipher, GM TLS version and SSL algorithm are read from
 * SystemConfiguration on each call.
 */
package com.garsadex.vpn.client.service.auth;

import android.os.Bundle;

import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.network.HttpResponseParser;

import java.io.IOException;

class CertAuth$CertAuth22 {
    final CertAuth owner;

    CertAuth$CertAuth22(CertAuth auth) {
        super();
        owner = auth;
    }

    private native String certHttpRequst(String url, String cookie, String id, String psw, String cipher, String gmTipVer, String sslVer);

    public String requestCertAuth(String host, Bundle parameters) {
        HttpConnect conn = new HttpConnect();
        // A missing TWFID cookie becomes an empty string; otherwise it is rebuilt as a
        // "TWFID=value" pair for the native request.
        String cookie = conn.getCookie(host, "TWFID");
        if (cookie == null) {
            cookie = "";
        } else {
            cookie = "TWFID=" + cookie;
        }
        String fileName = parameters.getString("fileName");
        // The password is the same getCryptKey value that PKCS12Cert.getCertUserName uses to open
        // certificate files.
        String pkcs12Passwd = PKCS12Cert.getCryptKey();

        SystemConfiguration sysConf = SystemConfiguration.getInstance();
        String cipher = sysConf.getAuthCipher();
        String gmTlsVer   = sysConf.getGmVersion();
        String sslVer   = sysConf.getSslAlgorithm();

        String xurl = host + "/por/login_cert.csp";
        // The URL is the host, then the login_cert.csp path, then the owner's query parameters.
        String url = xurl + owner.buildQueryParams();

        // A null reply from the native call means the request itself failed, so no header parsing
        // is attempted.
        String result = certHttpRequst(url, cookie, fileName, pkcs12Passwd, cipher, gmTlsVer, sslVer);
        if (result == null) {
            Log.error(CertAuth.logTag, "JNI doCertAuth failed!");
            return null;
        }
        Log.error(CertAuth.logTag, "certHttpRequst result" + result + " length = " + result.length());
        HttpResponseParser parser = new HttpResponseParser();
        try {
            // Both an IOException and a null parse result end in null, giving callers a single
            // failure value.
            result = parser.parseHttpHeader(result);
        } catch (IOException e) {
            Log.error(CertAuth.logTag, "Parse HTTP header failed!");
            return null;
        }
        if (result == null) {
            Log.error(CertAuth.logTag, "Parse HTTP header failed!");
            return null;
        }
        Log.error(CertAuth.logTag, "certHttpRequst parseHttpHeader result" + result + " length = " + result.length());

        return result;
    }
}
