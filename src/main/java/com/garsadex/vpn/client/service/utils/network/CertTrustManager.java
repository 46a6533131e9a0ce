package com.garsadex.vpn.client.service.utils.network;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Accepts the gateway's certificate whoever signed it, as the client always has. */
public class CertTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
