package com.garsadex.vpn.client.rdp;

import android.content.Context;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/** What a remote desktop connection asks of the client: the gateway, the session's TWFID and key, the version. */
public interface RdpSessionConfig
{
    Context getContext();

    InetSocketAddress getServerAddress();

    byte[] getCertificateBytes();

    byte[] getPrivateKeyBytes();

    ArrayList getRedirectList();

    String getHostName();

    int getPort();
}
