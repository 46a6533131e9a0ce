package com.garsadex.vpn.client.service.utils.network;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/** Streams a file from the gateway with a GET carrying the given headers (the callers send no parameters). */
public class HttpSender {
    private static final String TAG = "HttpSender";

    public InputStream requestStream(String url, Map<String, String> headers, Map<String, String> params, String charset) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            if (c instanceof HttpsURLConnection) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] {new CertTrustManager()}, new SecureRandom());
                ((HttpsURLConnection) c).setSSLSocketFactory(context.getSocketFactory());
                ((HttpsURLConnection) c).setHostnameVerifier(new LenientHostnameVerifier());
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    c.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.warn(TAG, "request " + url + " failed: " + c.getResponseCode());
                InputStream err = c.getErrorStream();
                if (err != null) {
                    err.close();
                }
                c.disconnect();
                return null;
            }
            return c.getInputStream();
        } catch (Exception e) {
            Log.warn(TAG, "request " + url + " failed", e);
            if (c != null) {
                c.disconnect();
            }
            return null;
        }
    }
}
