/*
 * Opens HTTP and HTTPS resources and server-hosted help pages in whichever app handles
 * ACTION_VIEW. buildUrl assembles the address from the resource's host, its first port and the
 * path found in its raw host entry, dropping default ports. open rejects a null or blank result
 * before handing it to openUrl. The help methods pick a page by locale and, for PPTP, by whether a
 * vpntype value is configured, always under the lowercased global host domain.
 */
package com.garsadex.vpn.client.service.resource;

import android.content.Context;

import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.Map;

public class WebResource extends ResourceBase {

    @Override
    public OpenResult open(Context context, Map rcData) {
        String url = buildUrl(rcData);

        // A null URL means the svc was neither http nor https.
        if (url == null || url.trim().equals("")) {
            return OpenResult.failure;
        }

        Log.d("resource", "visit PPTP resource.");

        openUrl(context, url);

        return OpenResult.success;
    }

    /**
     * Chooses one of four pages: locale selects zh_CN or en_US, and a non-null Other.vpntype
     * selects the pptphelp folder.
     */
    public void openHelp(Context context) {
        SystemConfiguration config = SystemConfiguration.getInstance();
        String vpntype = (String) config.getValue(3, "Other.vpntype");
        String path;

        if (AppUtils.isChineseLocale()) {
            if (vpntype != null) {
                path = getGlobalHostDomain() +
                        "/com/pptphelp/androidpptp_cs_help_pad.html?language=zh_CN";
            } else {
                path = getGlobalHostDomain() +
                        "/com/androidpptp_cs_help_pad.html?language=zh_CN";
            }
        } else {
            if (vpntype != null) {
                path = getGlobalHostDomain() +
                        "/com/pptphelp/androidpptp_cs_help_pad.html?language=en_US";
            } else {
                path = getGlobalHostDomain() +
                        "/com/androidpptp_cs_help_pad.html?language=en_US";
            }
        }

        openUrl(context, path);
    }

    /**
     * Chooses between two pages by locale only.
     */
    public void openL2tpHelp(Context context) {
        String path;

        if (AppUtils.isChineseLocale()) {
            path = getGlobalHostDomain() +
                    "/com/l2tphelp/androidl2tp_cs_help_pad.html?language=zh_CN";
        } else {
            path = getGlobalHostDomain() +
                    "/com/l2tphelp/androidl2tp_cs_help_pad.html?language=en_US";
        }

        openUrl(context, path);
    }

    /**
     * Always false; callers use isWebService to recognise these resources.
     */
    @Override
    public boolean supports(Map rcData) {
        return false;
    }

    /**
     * Matches http and https case-insensitively, since svc is lowercased first.
     */
    public boolean isWebService(Map rcData){
        String svc  = rcData.get("svc").toString().toLowerCase();
        return svc.equals("http") || svc.equals("https");
    }

    public String buildUrl(Map rcData) {
        String result = null;
        String protocol = rcData.get("svc").toString().toLowerCase();
        String host = getHost(rcData);
        String port = getPort(rcData);

        String direction = "";

        int start = 0;
        // Offsets are taken after any scheme, so the colon of a scheme is not mistaken for a port
        // separator.
        int hostStartPos = host.indexOf("://");
        if (-1 != hostStartPos) {
            start = hostStartPos + "://".length();
        }

        int hostPortStartPos = host.indexOf(":", start);
        int hostPathStartPos = host.indexOf("/", start);

        // Everything from the first '/' after the scheme is dropped from the host; the path is
        // rebuilt below from the raw host entry.
        if (-1 != hostPathStartPos) {
            host = host.substring(0, hostPathStartPos);
        }

        // Default ports are omitted: http with 80 or https with 443 gets no port suffix. Any other
        // svc returns null, which open turns into failure.
        if (protocol.equals("http")) {
            if (!port.equals("80")) {
                port = ":" + port;
            } else {
                port = "";
            }
            direction = "http://";
        } else if (protocol.equals("https")) {
            if (!port.equals("443")) {
                port = ":" + port;
            } else {
                port = "";
            }
            direction = "https://";
        } else {
            return result;
        }

        // The scheme from svc is prepended only when the host had none, and the port is appended
        // only when the host did not already contain a colon.
        if (-1 == hostStartPos) {
            host = direction + host;
        }

        if (-1 == hostPortStartPos) {
            host += port;
        }

        String path = (String) rcData.get("host");
        String pathPart = null;
        int pathStart;

        // only the part before the first ';' is used
        if (path != null) {
            // The cut happens only when the ';' sits strictly inside the string; a leading or
            // trailing ';' leaves the path whole.
            int separatorPos = path.indexOf(";");
            if (separatorPos > 0 && separatorPos < path.length() - 1) {
                path = path.substring(0, separatorPos);
            }
        }

        // The path starts at the first '/' after any scheme in that entry; with no '/' the URL
        // gets no path.
        if (path == null) {
            pathStart = -1;
        } else if (path.contains("://")) {
            pathStart = path.indexOf("/", path.indexOf("://") + "://".length());
        } else {
            pathStart = path.indexOf("/");
        }

        if (-1 != pathStart) {
            pathPart = path.substring(pathStart);
        }

        return (null != pathPart) ? (host + pathPart) : host;

    }

}
