/*
 * Collects the device's DNS servers as InetAddress objects, trying each source in turn until one
 * gives results. On API 21 and above, getDnsServers reads the LinkProperties of every connected
 * non-VPN network. If that finds nothing or throws, it reads net.dns1 to net.dns4 through the
 * hidden SystemProperties class by reflection. Only if that is also empty does it run getprop and
 * parse the output. Both fallback helpers return null rather than an empty list when they find
 * nothing, and getDnsServers treats that as a miss.
 */
package com.garsadex.vpn.client.service.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 依次通过多种方式获取系统的DNS服务器地址。
 */
public final class DnsServerFinder {
    public List getDnsServers(Context context) {
        List resultServers = new ArrayList();

        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Log.info("AndroidDnsServer", "Build.VERSION.SDK_INT =" + Build.VERSION.SDK_INT);

                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = null;
                if (connectivityManager != null) {
                    networks = connectivityManager.getAllNetworks();
                }

                // With no ConnectivityManager or no network array, the empty list is returned at
                // once and both older fallbacks are skipped.
                if (networks == null) {
                    return resultServers;
                }

                for (Network network : networks) {
                    NetworkInfo netInfo = connectivityManager.getNetworkInfo(network);
                    String type = netInfo.getTypeName();

                    boolean connected = netInfo.getState().equals(NetworkInfo.State.CONNECTED);

                    // VPN networks are skipped so the tunnel's own DNS servers are not reported.
                    // Servers from all connected networks are appended, duplicates included.
                    if (connected && !"VPN".equalsIgnoreCase(type)) {
                        Log.info("AndroidDnsServer", "networkInfo.getTypeName=" + type);
                        LinkProperties prop = connectivityManager.getLinkProperties(network);
                        if (prop != null) {
                            resultServers.addAll(prop.getDnsServers());
                        }
                    }
                }

                // An empty result here, or an exception inside the loop, falls through to the
                // older fallbacks below.
                if (resultServers.size() > 0) {
                    return resultServers;
                }
            } catch (Exception e) {
                Log.error("AndroidDnsServer", "Exception in getDnsServer", e);
            }
        }

        String src = "";

        // getprop is run only when reflection returns null or an empty list.
        List temp = findDnsByReflection();
        if (temp != null && temp.size() > 0) {
            src = "getByReflection";
            resultServers.addAll(temp);
        } else {
            temp = findDnsByCommand();
            if (temp != null && temp.size() > 0) {
                src = "getByCommand";
                resultServers.addAll(temp);
            } else {
                // Both fallbacks empty: the empty list is returned and no source is logged.
                return resultServers;
            }
        }
        Log.info("AndroidDnsServer", src);

        return resultServers;
    }

    /**
     * Returns distinct addresses from net.dns1 to net.dns4 in that order. It returns null if none
     * are set or if the reflective lookup throws.
     */
    public static List findDnsByReflection() {
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");

            Method get = SystemProperties.getMethod("get", String.class);

            if (get == null) {
                return null;
            }

            List<InetAddress> servers = new ArrayList<>();

            String[] dns = {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
            for (String name : dns) {
                // get is static, so invoke gets a null receiver. Empty values are skipped below.
                String value = (String) get.invoke(null, name);

                if (!TextUtils.isEmpty(value)) {
                    // getByName on a literal address does no lookup. If it throws, the catch
                    // returns null and discards addresses already collected.
                    InetAddress inetAddress = InetAddress.getByName(value);

                    if (inetAddress != null && !TextUtils.isEmpty(inetAddress.getHostAddress())) {

                        // contains uses InetAddress equality, so an address listed under two
                        // properties is kept once.
                        if (!servers.contains(inetAddress)) {
                            servers.add(inetAddress);
                        }
                    }
                }
            }

            if (servers.size() > 0) {
                return servers;
            }
        } catch (Exception e) {
            Log.error("AndroidDnsServer", "Exception in findDNSByReflection", e);
        }

        return null;
    }

    /**
     * Runs getprop and collects distinct addresses from properties whose names end in .dns or
     * .dns1 to .dns4. It returns null when none are found or reading fails.
     */
    public static List findDnsByCommand() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            InputStream is = process.getInputStream();
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));

            List<InetAddress> servers = new ArrayList<>(5);
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                // Each getprop line has the form [name]: [value]. Lines without that separator are
                // skipped.
                int split = line.indexOf("]: [");
                if (split == -1) {
                    continue;
                }
                String property = line.substring(1, split);
                String value = line.substring(split + 4, line.length() - 1);

                if (!TextUtils.isEmpty(value) && (property.endsWith(".dns") || property.endsWith(".dns1")
                        || property.endsWith(".dns2") || property.endsWith(".dns3") || property.endsWith(".dns4"))) {
                    InetAddress inetAddress = InetAddress.getByName(value);

                    if (inetAddress != null && !TextUtils.isEmpty(inetAddress.getHostAddress())) {

                        if (!servers.contains(inetAddress)) {
                            servers.add(inetAddress);
                        }
                    }
                }
            }

            if (servers.size() > 0) {
                return servers;
            }
        } catch (IOException e) {
            // UnknownHostException from getByName is an IOException, so one bad value ends the
            // whole scan with null.
            Log.error("AndroidDnsServer", "Exception in findDNSByExec", e);
        } finally {
            if (process != null) {
                // Ends the getprop child process whether parsing finished or failed.
                process.destroy();
            }
        }

        return null;
    }
}
