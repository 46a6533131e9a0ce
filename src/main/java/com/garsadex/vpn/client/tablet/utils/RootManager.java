/*
 * Reports root when a file named su exists in any of seven listed system or data directories,
 * stopping at the first hit.
 */
package com.garsadex.vpn.client.tablet.utils;

import java.io.File;

public class RootManager
{
    private static final String[] SU_BINARY_PATH = {
        "/system/bin", "/system/xbin", "/system/sbin", "/vendor/bin", "/sbin", "/data/local/xbin/",
        "/data/local/bin/"};

    public static boolean isRooted()
    {
        for (String path : SU_BINARY_PATH) {
            if (new File(path, "su").exists())
            {
                return true;
            }
        }

        return false;
    }
}
