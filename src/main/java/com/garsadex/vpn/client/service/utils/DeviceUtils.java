/*
 * Reports whether Build.MANUFACTURER contains a fixed uppercase substring; the match is
 * case-sensitive.
 */
package com.garsadex.vpn.client.service.utils;

import android.os.Build;

public class DeviceUtils {

    /**
     * 是否是华为手机
     *
     * @return true表示是华为手机，否则不是
     */
    public static boolean isHuaweiDevice() {

        return Build.MANUFACTURER.contains("HUAWEI");
    }
}
