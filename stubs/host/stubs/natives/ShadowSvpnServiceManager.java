package stubs.natives;

import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the tunnel of libsvpnservice (a device, not in the tree; Robolectric skips its loadLibrary under
 * this shadow). svpnInit keeps the runtime info; svpnStart's tunnel thread asks the gateway (Host:Port, with the
 * Session) for the session's virtual address and hands it to InstallTunDev, which builds the interface, and
 * reports the start through notifyUser (0 started, 14 failed); svpnStop
 * ends the tunnel. No packets are relayed.
 */
@Implements(className = "com.garsadex.vpn.l3vpn.service.SvpnServiceManager")
public class ShadowSvpnServiceManager {
    @RealObject
    private SvpnServiceManager manager;
    private final Map<String, String> info = new HashMap<String, String>();
    private Thread tunnel;

    @Implementation
    protected int svpnInit(String runtimeInfo) {
        info.clear();
        for (String line : runtimeInfo.split("\r\n")) {
            String[] kv = line.split(":", 2);
            if (kv.length == 2) {
                info.put(kv[0], kv[1]);
            }
        }
        return info.containsKey("Host") && info.containsKey("Session") ? 0 : -1;
    }

    @Implementation
    protected synchronized int svpnStart() {
        if (tunnel != null) {
            return -1;
        }
        tunnel = new Thread(() -> {
            try {
                // the tunnel reports its start (0, no error) once its interface is up, as the native service does
                manager.notifyUser(manager.InstallTunDev(virtualIp()) < 0 ? 14 : 0, "");
            } catch (Exception e) {
                manager.notifyUser(14, e.getMessage());
            }
        }, "svpn tunnel");
        tunnel.start();
        return 0;
    }

    private String virtualIp() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + info.get("Host") + ":"
                + info.get("Port") + "/por/vip.csp").openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setRequestProperty("Cookie", "TWFID=" + manager.getSession());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
        }
    }

    @Implementation
    protected synchronized void svpnStop() {
        if (tunnel != null) {
            tunnel.interrupt();
            tunnel = null;
        }
    }

    /** The DNS servers the gateway's resource list named (Dns dnsserver), CRLF-separated. */
    @Implementation
    protected String getDnsServer() {
        return info.getOrDefault("dnsserver", "").replace(";", "\r\n");
    }

    @Implementation
    protected void setShouldRegetDns() {
        info.put("dnsserver", manager.getDnsServerFromJava());
    }
}
