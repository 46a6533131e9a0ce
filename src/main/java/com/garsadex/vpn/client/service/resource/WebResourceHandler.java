/*
 * Turns a resource description map into a gateway URL and opens it. resolveUrl picks a builder by
 * checking first for an EasyLink mapping on the resource id, then the uppercased svc value (FTP,
 * MAIL, FILESHARE or a WebApp prefix), and otherwise treats the host as a plain web address. Every
 * builder embeds the session id from SystemConfiguration, either raw in the path or query or
 * Base64-encoded, and most start from the gateway domain given by getGlobalHostDomain. open
 * reports failure only when no URL results.
 */
package com.garsadex.vpn.client.service.resource;

import android.content.Context;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description: 网页资源打开处理类
 */
public class WebResourceHandler extends ResourceBase {


    protected static final String LOG_TAG = "k";

    // /////////////////////////////////////
    // / private methods

    private String buildWebProxyUrl(String host, Boolean disguise) {
        String uri = String.format("/sftwf%s%s%s", getTwfid(), disguise ? "/safeurl" : "", "/web");

        String protol_keyword = "1";
        // Query and fragment are stripped only for the extension test; the output below keeps them
        // from the original host.
        String tmp = host.replaceAll("[\\?#].*$", "");
        Pattern p = Pattern.compile("\\.css$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(tmp);
        if (m.find()) {
            protol_keyword = "2";
        } else {
            p = Pattern.compile("\\.js$", Pattern.CASE_INSENSITIVE);
            m = p.matcher(tmp);
            if (m.find()) {
                protol_keyword = "3";
            } else {
                p = Pattern.compile("\\.vbs$", Pattern.CASE_INSENSITIVE);
                m = p.matcher(tmp);
                if (m.find()) {
                    protol_keyword = "4";
                }
            }
        }

        p = Pattern.compile("(https?)(://)(.*)$", Pattern.CASE_INSENSITIVE);
        m = p.matcher(host);
        if (m.find()) {
            uri = String.format("%s/%s/%s/0/%s", uri, protol_keyword, m.group(1).toLowerCase(), m.group(3));
            return uri;
        }

        // Reached only when host lacks an http or https scheme; the caller then gets an empty
        // path.
        return "";
    }

    private String buildEasyLinkUrl(Map resource, Map<String, String> elnk) {
        String mode = elnk.get("Mode");
        String mapAddr = elnk.get("MapAddr");
        String host = getHost(resource);
        String path = "";
        String query = "";
        String hash = "";

        // pattern with a scheme of any case
        Pattern p = Pattern.compile("((https?)://)?([^:/]+)(:(\\d+))?([^\\?#]+)?(\\?[^#]+)?(#[^#]*)?", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(host);
        // retry with an uppercase scheme
        if (!m.find()) {
            p = Pattern.compile("((HTTPS?)://)?([^:/]+)(:(\\d+))?([^\\?#]+)?(\\?[^#]+)?(#[^#]*)?");
            m = p.matcher(host);
            if (!m.find()) {
                Log.verbose(LOG_TAG, "rc host is not match url format, host = " + host);
                return null;
            }
        }

        int count  = m.groupCount();
        Log.verbose(LOG_TAG, "count: " + count);
        for (int i=1; i<=count; i++) {
            Log.verbose(LOG_TAG, "gourp " + i + ": " + m.group(i));
        }


        // Groups 6 to 8 are path, query and fragment; the resource host name and port (groups 3
        // and 5) are not used.
        path = m.group(6);
        query = m.group(7);
        hash = m.group(8);

        // Base64 with flag 0 pads with '=' and ends with a line break. The loop walks back from
        // the end over control characters, spaces and '=' so only the encoded data remains.
        String sessionId = new String(Base64.encode(getTwfid().getBytes(), 0));
        int i = sessionId.length();
        for (; i > 0; --i) {
            char c = sessionId.charAt(i - 1);
            if (c > 0x20 && c != '=') {
                break;
            }
        }
        sessionId = sessionId.substring(0, i);

        String host0 = getGlobalHostDomain().substring("https://".length());
        String ip = host0.split(":")[0];
        String port = host0.split(":")[1];

        if (query == null) {
            query = String.format("?garsadex_redirect=1&garsadex_sessid=%s", sessionId);
        } else {
            query = String.format("%s&garsadex_redirect=1&garsadex_sessid=%s", query, sessionId);
        }

        if (path == null) {
            path = "";
        }
        if (hash == null) {
            hash = "";
        }

        // mode 0: gateway host with the mapped port; otherwise the mapped host with the gateway port
        if (mode.equalsIgnoreCase("0")) {
            port = mapAddr;
        } else {
            ip = mapAddr;
        }
        return String.format("https://%s:%s%s%s%s", ip, port, path, query, hash);
    }

    private String buildCommonUrl(String url0, Boolean disguise) {
        String url = url0.replaceAll("^\\s+", "");
        url = url.replaceAll("\\\\", "/");

        Pattern p = Pattern.compile("^(http://|https://)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(url);
        if (!m.find()) {
            url = "http://" + url;
        }

        p = Pattern.compile("^https?://.+/", Pattern.CASE_INSENSITIVE);
        m = p.matcher(url);
        if (!m.find()) {
            // replaceAll changes every '?' (or every '#'), not only the first one.
            if (url.indexOf("?") != -1) {
                url = url.replaceAll("\\?", "/?");
            } else if (url.indexOf("#") != -1) {
                url = url.replaceAll("#", "/#");
            } else {
                url += "/";
            }
        }

        String webProxyUrl = buildWebProxyUrl(url, disguise);
        return getGlobalHostDomain() + webProxyUrl;
    }

    /**
     * Ignores null or blank input; otherwise builds a non-disguised proxy URL on a fresh handler
     * and hands it to openUrl.
     */
    public static void openUrl2(Context context, String url){
    	if(url == null || url.trim().length() == 0)
    		return;
    	
    	String realPath = new WebResourceHandler().buildCommonUrl(url, false);
    	openUrl(context, realPath);
    }
    private String getTwfid() {
        return SystemConfiguration.getInstance().getTwfId();
    }

    private String buildMailUrl(Map resource) {
        boolean disguise = isDisguised(resource);
        String domain = (String) resource.get("app_path");
        // A missing app_path makes this return null, which open reports as failure.
        if (domain == null) {
            return null;
        }

        String mail = String.format("mail.csp?smtphost=%s&imapport=%s&domain=%s%s", getHost(resource),
                getPort(resource), domain, disguise ? "&safeurl=1" : "");
        return String.format("%s/por/%s&TWFID=%s", getGlobalHostDomain(), mail, getTwfid());
    }

    private String buildFtpUrl(Map resource) {
        boolean disguise = isDisguised(resource);
        String ftp = String.format("ftp.csp?ftphost=%s%s&ftpport=%s", getHost(resource), disguise ? "&safeurl=1" : "", getPort(resource));
        return String.format("%s/por/%s&TWFID=%s", getGlobalHostDomain(), ftp, getTwfid());
    }

    private String buildFileShareUrl(Map resource) {
        return String.format("%s/por/webfs.csp?rcid=%s&twfid=%s", getGlobalHostDomain(), resource.get("id"), getTwfid());
    }

    private String buildShortcutUrl(Map resource) {
        String url = null;
        // The WebApp address is URL-encoded so it travels as a single url parameter of the
        // shortcut page.
        try {
            url = String.format("%s/portal/shortcut.html?twfid=%s&url=%s", getGlobalHostDomain(), getTwfid(),
                    URLEncoder.encode(buildWebAppUrl(resource), "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            url = String.format("%s/portal/shortcut.html?twfid=%s&url=%s", getGlobalHostDomain(), getTwfid(),
                    buildWebAppUrl(resource), "UTF-8");
        }
        return url;
    }

    /**
     * Maps a WebApp resource onto a subdomain of the configured WebVpn host. The resource host is
     * encoded into the leftmost label: '-' is doubled, '.' becomes '-', a -port-p suffix is added
     * for non-default ports and -s for https. Example: svc webapp:https with host
     * intra-web.corp:8443/p gives label intra--web-corp-8443-p-s and path /p followed by
     * ?garsadex_redirect=1&garsadex_sessid=...
     */
    @SuppressWarnings("unchecked")
    private String buildWebAppUrl(Map resource) {
        String proxyUrl;

        String port = getPort(resource);
        String address = getHost(resource);
        String svc = (String) resource.get("svc");
        // The default protocol is the svc text after its first ':', lowercased; svc must be
        // non-null.
        String serverProto = svc.substring(svc.indexOf(":") + 1).toLowerCase();


        Map<String, String> webvpn_info = (Map<String, String>) SystemConfiguration.getInstance().getValue(3, "WebVpn");

        String webvpn_hostname = webvpn_info.get("hostname");
        String webvpn_proto = webvpn_info.get("scheme");
        String webvpn_port = webvpn_info.get("port");

        int pos0 = address.indexOf("://");
        String domain = null;
        String uri = null;
        String addressPort = null;
        String proto = null;


        if (pos0 != -1) {
            proto = address.substring(0, pos0);
        }
        String temp;
        if (pos0 != -1) {
            // delete protocol
            temp = address.substring(pos0 + "://".length());
        } else {
            temp = address;
        }
        // Both positions are measured in temp. The domain ends at the first ':' if there is one,
        // else at the first '/', else it runs to the end.
        pos0 = temp.indexOf(":");
        int pos1 = temp.indexOf("/");
        // parse domain
        domain = temp.substring(0, (pos0 != -1 ? pos0 : (pos1 != -1 ? pos1 : temp.length())));
        // parse port
        if (pos0 != -1) {
            if (pos1 != -1) {
                addressPort = temp.substring(pos0 + 1, pos1);
            } else {
                addressPort = temp.substring(pos0 + 1);
            }
        }
        // parse uri
        if (pos1 != -1) {
            uri = temp.substring(pos1);
        }

        domain = new String(domain);
        domain = domain.replace("-", "--");
        domain = domain.replace(".", "-");

        // A port written in the address wins over the resource port. A resource port of 0 with no
        // address port means no port suffix.
        if (addressPort == null) {
            if (port.equals("0")) {
                port = null;
            }
        } else {
            port = addressPort;
        }

        // An explicit http or https scheme in the address overrides the svc protocol, kept in its
        // original case.
        if (proto != null && (proto.toLowerCase().equals("http") || proto.toLowerCase().equals("https"))) {
            serverProto = proto;
        }

        boolean isDefaultPort = (port != null && ((port.equals("80") && serverProto.equals("http")) || (port
                .equals("443") && serverProto.equals("https"))));

        if (port != null && !isDefaultPort) {
            domain += String.format("-%s-p", port);
        }

        if (serverProto.toLowerCase().equals("https")) {
            domain += "-s";
        }
        // Unlike the EasyLink case, padding is not trimmed here; the whole Base64 text, including
        // its trailing line break, is URL-encoded.
        String ID = new String(Base64.encode(getTwfid().getBytes(), 0));
        try {
            ID = URLEncoder.encode(ID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The session parameters start a new query with '?' when the uri is empty or has none;
        // otherwise they are joined with '&'. The configured scheme value is placed directly
        // before '//'.
        if(TextUtils.isEmpty(uri) ||(!TextUtils.isEmpty(uri) && ! uri.contains("?")))
            proxyUrl = String.format("%s//%s.%s:%s%s?%s&%s", webvpn_proto, domain, webvpn_hostname,
                    webvpn_port, (uri == null ? "" : uri), "garsadex_redirect=1", "garsadex_sessid=" + ID);
        else
            proxyUrl = String.format("%s//%s.%s:%s%s&%s&%s", webvpn_proto, domain, webvpn_hostname,
                    webvpn_port, (uri == null ? "" : uri), "garsadex_redirect=1", "garsadex_sessid=" + ID);

        Log.info(LOG_TAG, "proxyUrl: " + proxyUrl);


        return proxyUrl;
    }

    // ///////////////////////////////////////
    // / extends methods

    @Override
    public OpenResult open(Context pContext, Map resource) {
        // Failure comes only from a null URL, as for a mail resource without app_path or a host
        // the EasyLink pattern cannot match.
        String url = resolveUrl(resource);
        if (url == null) {
            return OpenResult.failure;
        }

        Log.debug("resource", "visit web url:" + url);

        openUrl(pContext, url);



        return OpenResult.success;
    }

    @Override
    public boolean supports(Map resource) {
        return false;
    }

    /**
     * Requires id and svc entries. An EasyLink mapping for the id takes precedence over svc, so an
     * FTP or mail resource with a mapping still opens through EasyLink. svc is compared
     * uppercased, and any value starting with webapp in any case goes through the shortcut page.
     */
    public String resolveUrl(Map resource){
        String rcId = resource.get("id").toString();
        String url = null;

        String protocol = resource.get("svc").toString().toUpperCase();
        Map<String, String> elnk = RcSettings.getInstance().getElnk(rcId);
        if (elnk != null) {
            Log.debug("resource", "visit EasyLink resource.");
            url = buildEasyLinkUrl(resource, elnk);
        } else if (protocol.equals("FTP")) {
            Log.debug("resource", "visit FTP resource.");
            url = buildFtpUrl(resource);
        } else if (protocol.equals("MAIL")) {
            Log.debug("resource", "visit MAIL resource.");
            url = buildMailUrl(resource);
        } else if (protocol.equals("FILESHARE")) {
            Log.debug("resource", "visit FILESHARE resource.");
            url = buildFileShareUrl(resource);
        } else if(protocol.toLowerCase().startsWith("WebApp".toLowerCase())){
            Log.verbose("resource", "visit new webvpn resource.");
            url = buildShortcutUrl(resource);
            Log.info(LOG_TAG, "url: " + url);
        } else {
            Log.debug("resource", "visit Common resource.");
            url = buildCommonUrl(getHost(resource), isDisguised(resource));
        }
        return url;
    }

}
