package com.garsadex.vpn.client.rdp;

/** Progress of a remote desktop connection, as RdpSessionManager reports it. */
public interface RdpSessionListener
{
    void onConnectTooMuch();

    void onFinishConnection(boolean success, CharSequence error);

    void onSessionLimit();

    void onStartConnection(String rcId, CharSequence text);

    void onStatusChanged(int cur, int all, CharSequence text);
}
