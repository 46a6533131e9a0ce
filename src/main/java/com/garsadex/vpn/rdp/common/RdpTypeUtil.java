package com.garsadex.vpn.rdp.common;

public class RdpTypeUtil
{
    /** RemoteApp (2) and shared-desktop (5) resources run in one shell session that later resources reuse. */
    public static boolean isReusableType(int rcType)
    {
        return (rcType == 2) || (rcType == 5);
    }
}
