/*
 * Base for resource openers. Subclasses implement open and supports over a raw resource map, and
 * this class supplies helpers that read that map's keys. Addresses come from type, host and the
 * ips list of host_from/host_to ranges, and ports come from the parallel ports list of
 * port_from/port_to ranges. checkAccess matches a target against those paired ranges using the
 * numeric form from ipToLong. Static helpers also detect resources that span several targets,
 * launch URLs, and start a background PPTP probe when policy calls for it.
 */
package com.garsadex.vpn.client.service.resource;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.Map;

public abstract class ResourceBase {

    public abstract OpenResult open(Context context, Map rc);

    public abstract boolean supports(Map rcData);
    /**
     * Strips one trailing '/' and lowercases, so "Host.Example/" becomes "host.example".
     */
    protected String getGlobalHostDomain(){
        SettingCache settings = SettingCache.getInstance();
        String domain = (String) settings.getGlobal("global_host_domain");

        if(domain.lastIndexOf("/") == domain.length()-1){
            return domain.substring(0, domain.length() - 1).toLowerCase();
        }
        return domain.toLowerCase();
    }

    /**
     * Only the exact string "1" counts; any other value or a missing entry gives false.
     */
    public boolean isDisguised(Map rcData){

        String disguised = (String)rcData.get("enable_disguise");

        return (disguised != null && disguised.equals("1"));
    }

    /**
     * For type "1" or "2" the host entry is used unless it contains ';' or '~'. Otherwise the
     * address is the first ips range's host_from. An empty string is returned when no ips entry
     * exists, so callers never get null from a missing list.
     */
    public String getHost(Map rcData){
        String type = (String)rcData.get("type");
        String host = null;
        if(type != null && (type.equals("2") || type.equals("1"))){
            host = (String)rcData.get("host");
            if(host != null && (host.contains(";") || host.contains("~"))){
                host = null;
            }
        }

        if(host == null){
            ArrayList ips = (ArrayList)rcData.get("ips");
            if(ips == null || ips.size() == 0){
                return "";
            }
            host = (String)((Map)ips.get(0)).get("host_from");
        }
        return host;
    }

    /**
     * Only the lower bound of the first port range is returned, or an empty string when there is
     * none.
     */
    public String getPort(Map rcData){
        ArrayList ports = (ArrayList)rcData.get("ports");

        if(ports == null || ports.size() == 0){
            return "";
        }

        Map range = (Map)ports.get(0);
        return (String)range.get("port_from");
    }

    /**
     * Pairs the ips and ports lists by index, so entry i of each describes one allowed block.
     * granted becomes true only when some pair contains both the numeric target address, with
     * inclusive bounds, and the target port. It stays false when either list is missing or empty
     * or when their sizes differ.
     */
    public static AccessResult checkAccess(Map rc, String targetHost, int targetPort)
    {
        AccessResult result = new AccessResult();
        result.setAddressAllowed(true);
        result.setPortAllowed(true);
        result.setGranted(false);

        // The target is converted before any list check, so a malformed target address throws even
        // when the resource has no ranges.
        long target = ipToLong(targetHost);

        ArrayList ips = (ArrayList) rc.get("ips");
        if(ips == null || ips.size() == 0){
            return result;
        }

        ArrayList ports = (ArrayList) rc.get("ports");
        if (ports == null || ports.size() == 0) {
            return result;
        }

        if (ips.size() != ports.size()){
            return result;
        }
        for(int index = 0; index < ips.size() ; ++index){
            Map ipRange = (Map)ips.get(index);
            Map portRange = (Map)ports.get(index);
            long from = 0, to = 0;
            int portFrom = 0;
            int portTo = 0;
            try {
                from = ipToLong((String)ipRange.get("host_from"));
                to = ipToLong((String)ipRange.get("host_to"));

                portFrom = Integer.parseInt((String)portRange.get("port_from"));
                portTo = Integer.parseInt((String)portRange.get("port_to"));
            } catch (NumberFormatException ignore) {
                continue;
            }


            if( target >= from && target <= to){
                if(targetPort < portFrom || targetPort > portTo){
                    result.setAddressAllowed(false);
                    result.setPortAllowed(true);
                    continue;
                }

                result.setPortAllowed(false);
                result.setGranted(true);
                return result;
            }
        }

        return result;
    }


    public static long ipToLong(String host){
        long []byteHost = new long[4];

        int startPoint = 0;
        int endPoint = host.indexOf(".");
        byteHost[0] = Long.parseLong(host.substring(startPoint, endPoint));

        startPoint = endPoint + 1;
        endPoint = host.indexOf(".", startPoint);
        byteHost[1] = Long.parseLong(host.substring(startPoint, endPoint));

        startPoint = endPoint + 1;
        endPoint = host.indexOf(".", startPoint);
        byteHost[2] = Long.parseLong(host.substring(startPoint, endPoint));

        startPoint = endPoint + 1;
        byteHost[3] = Long.parseLong(host.substring(startPoint));

        return (byteHost[0] << 24) + (byteHost[1] << 16) + (byteHost[2] << 8) +
                byteHost[3];
    }

    /**
     * Decides whether to probe PPTP. Without an Other.vpntype value, Other.pptp_grpolicy must be
     * present and differ from flagNo; with one, vpntype must equal typeOne. The probe is also
     * skipped when the SDK is supported and all traffic is TCP. Otherwise a PptpTestThread runs in
     * the background and may set pptp_enable later.
     */
    public static void checkPptpState() {
        SystemConfiguration config = SystemConfiguration.getInstance();
        RcSettings rcSettings = RcSettings.getInstance();

        String vpntype = (String) config.getValue(3,
                "Other.vpntype");
        if (null == vpntype) {
            String grpolicy = (String) config.getValue(3,
                    "Other.pptp_grpolicy");

            if (null == grpolicy || grpolicy.equals(SystemConfiguration.flagNo)) {
                Log.d("resource", "no Other.pptp_grpolicy ");
                return;
            }
        } else {
            if (!vpntype.equals(SystemConfiguration.typeOne)) {
                Log.d("resource", "no Other.pptp_grpolicy ");
                return;
            }
        }

        if (config.isSdkSupported() && rcSettings.isAllTcp()) {
            return;
        }

        Log.d("resource", "create thread to test PPTP State.");
        new PptpTestThread(config).start();
    }

    public static boolean hasMultipleTargets(Map rc){
        ArrayList ips = (ArrayList)rc.get("ips");
        if(ips == null || ips.size() == 0){
            return false;
        }

        if(ips.size() > 1){
            return true;
        }

        Map map = (Map) ips.get(0);
        Object host1 = map.get("host_from");
        Object host2 = map.get("host_to");

        if(host1 == null || host2 == null ) {
            return false;
        }

        if(!host1.equals(host2)){
            return true;
        }

        ArrayList ports = (ArrayList)rc.get("ports");
        if(ports == null || ports.size() == 0){
            return false;
        }

        Map portMap = (Map)ports.get(0);
        Object port1 = portMap.get("port_from");
        Object port2 = portMap.get("port_to");

        if(port1 == null || port2 == null ) {
            return false;
        }

        if(!port1.equals(port2)){
            return true;
        }

        return false;
    }

    /**
     * Same host test as hasMultipleTargets, but port ranges are ignored.
     */
    public static boolean hasHostRange(Map rc){
        ArrayList ips = (ArrayList)rc.get("ips");
        if(ips == null || ips.size() == 0){
            return false;
        }

        if(ips.size() > 1){
            return true;
        }

        Map map = (Map) ips.get(0);
        Object host1 = map.get("host_from");
        Object host2 = map.get("host_to");

        if(host1 == null || host2 == null ) {
            return false;
        }

        if(!host1.equals(host2)){
            return true;
        }

        return false;
    }

    // Opens the url with an ACTION_VIEW intent.
    public static void openUrl(Context context, String url){
        // Any failure, such as no activity able to handle the URI, is swallowed, so callers get no
        // signal.
        try{
            Uri uri = Uri.parse(url);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }catch (Exception ignore) {
        }
    }
}
