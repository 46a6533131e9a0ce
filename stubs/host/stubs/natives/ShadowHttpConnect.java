package stubs.natives;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import com.garsadex.vpn.client.service.utils.network.CertTrustManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libhttps (native, not in the tree): makes the request with java.net, trusting the gateway's
 * certificate as the client does, and returns the raw response (status line, headers, body) for HttpResponseParser.
 * Arguments as HttpConnect passes them: url, cookie header, parameters (the query of a GET, the body of a POST),
 * method (1 = POST), cipher, GM TLS version.
 */
@Implements(className = "com.garsadex.vpn.client.service.utils.network.HttpConnect")
public class ShadowHttpConnect {
    private static String hostDomain;

    @Implementation
    protected void setHostDomain(String host) {
        hostDomain = host;
    }

    @Implementation
    protected String httpRquest(String url, String cookie, String params, int method, String cipher, String dev) {
        byte[] response = httpRequestByte(url, cookie, params, method, cipher, dev);
        return response == null ? null : new String(response, StandardCharsets.UTF_8);
    }

    @Implementation
    protected byte[] httpRequestByte(String url, String cookie, String params, int method, String cipher, String dev) {
        // The cipher and dev arguments are dropped here, so the handshake uses the JVM's own TLS
        // suites and protocol versions instead of the cipher and GM TLS version that HttpConnect
        // passes in.
        return request(url, cookie, params, method == 1, null);
    }

    /** The request itself; keys, when given, are the client certificate the TLS handshake presents. */
    static byte[] request(String url, String cookie, String params, boolean post, KeyManager[] keys) {
        try {
            if (!post && params != null && params.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + params;
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c instanceof HttpsURLConnection) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keys, new TrustManager[] {new CertTrustManager()}, new SecureRandom());
                ((HttpsURLConnection) c).setSSLSocketFactory(context.getSocketFactory());
                ((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
            }
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            c.setRequestMethod(post ? "POST" : "GET");
            if (hostDomain != null && hostDomain.length() > 0) {
                c.setRequestProperty("Host", hostDomain);
            }
            if (cookie != null && cookie.length() > 0) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (post) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write((params == null ? "" : params).getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + c.getResponseMessage() + "\r\n");
            for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
                if (header.getKey() == null) {
                    continue;
                }
                for (String value : header.getValue()) {
                    head.append(header.getKey()).append(": ").append(value).append("\r\n");
                }
            }
            head.append("\r\n");
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            raw.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                in.transferTo(raw);
                in.close();
            }
            return raw.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
