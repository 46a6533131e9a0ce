/*
 * Looks up the Wi-Fi MAC address from three sources in turn and returns the first non-empty
 * result. It tries WifiInfo from WifiManager, then the hardware bytes of the NetworkInterface
 * named by the wifi.interface system property (default wlan0), then the first line of
 * /sys/class/net/<interface>/address. Returns null when all three fail.
 */
package com.garsadex.vpn.client.service.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;

public class MacAddressHelper {

    /**
     * 获取mac地址
     *
     * @param context 上下文
     * @return mac地址
     */
    public static String getMacAddress(Context context) {

        // try Android API
        Log.info("MacAddressUtils", "trying Android API...");
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                String mac = wi.getMacAddress();
                if (!TextUtils.isEmpty(mac) && !"02:00:00:00:00:00".equals(mac)) { // 02:00:00:00:00:00是无效mac地址，过滤掉这种结果
                    Log.info("MacAddressUtils", "mac address got");
                    return mac;
                }
            }
        }

        // 获取自定义Wifi名称
        String wifiInterfaceName = SystemProperties.get("wifi.interface", "wlan0");
        Log.info("MacAddressUtils", "wifi.interface=" + wifiInterfaceName);

        // try Java API
        Log.info("MacAddressUtils", "trying Java API...");
        try {
            // Only SocketException is caught. A missing interface or an empty hardware address
            // falls through to the file read.
            NetworkInterface nwi = NetworkInterface.getByName(wifiInterfaceName);
            if (nwi != null) {
                String mac = bytesToMacString(nwi.getHardwareAddress());
                if (!TextUtils.isEmpty(mac)) {
                    Log.warn("MacAddressUtils", "mac address got");
                    return mac;
                }
            }
        } catch (SocketException e) {
            Log.error("MacAddressUtils", "can not get mac address");
        }

        // read file
        Log.info("MacAddressUtils", "trying Read File...");
        BufferedReader br = null;
        try {
            // The path reuses the interface name from the system property, so that value affects
            // both the Java API step and this one.
            br = new BufferedReader(new FileReader(new StringBuilder().append("/sys/class/net/").append(wifiInterfaceName).append("/address").toString()));
            String mac = br.readLine();
            if (!TextUtils.isEmpty(mac)) {
                Log.info("MacAddressUtils", "mac address got");
                // trim removes surrounding whitespace and the line break area. Letter case stays
                // as the file has it, unlike the lowercase string built by bytesToMacString.
                return mac.trim();
            }
        } catch (IOException e) {
            Log.error("MacAddressUtils", "read file failed");
        } finally {
            AppUtils.closeQuietly(br);
        }

        Log.error("MacAddressUtils", "Tried all method, but still can not get a valid mac address");
        return null;
    }

    private static String bytesToMacString(byte[] bytesMac) {
        if (bytesMac == null || bytesMac.length == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : bytesMac) {
            // Each byte becomes two lowercase hex digits and a colon. %02x prints a negative byte
            // in unsigned form, so (byte)0xAB gives ab.
            sb.append(String.format("%02x:", b));
        }

        // Drops the trailing colon, so six bytes give a string such as aa:bb:cc:dd:ee:ff.
        return sb.substring(0, sb.length() - 1);
    }
}
