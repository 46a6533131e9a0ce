package stubs.natives;

import com.garsadex.vpn.client.service.easyfile.common.EFSConfig;
import com.garsadex.vpn.client.service.easyfile.common.EFSException;

import com.garsadex.vpn.client.service.easyfile.common.EFSPathFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the session part of the file engine (libefs, not in the tree): startup takes the gateway, the
 * session and the local root (made if missing), jobs get numbers, cancel ends a job, cleanup ends them all.
 * {@link #call} carries the other natives' requests to the stand-in gateway's file store (/efs/OP).
 */
@Implements(className = "com.garsadex.vpn.client.service.easyfile.ESCommon")
public class ShadowESCommon {
    private static EFSConfig engine;
    private static int lastJob;
    private static final Set<Integer> jobs = new HashSet<>();

    /** Whether the job is still running (not cancelled, paused or ended). */
    static synchronized boolean running(int job) {
        return jobs.contains(job);
    }

    /** Ends the job: a transfer or search running in it stops (paused or cancelled). */
    static synchronized void end(int job) {
        jobs.remove(job);
    }

    /** Sends OP for the file or folder to the gateway with the session's cookie; a refusal throws its code. */
    static byte[] call(String op, EFSPathFile where, String query, byte[] body) throws EFSException {
        EFSConfig session = engine;
        if (session == null) {
            throw new EFSException("11");
        }
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) { }
                public void checkServerTrusted(X509Certificate[] chain, String type) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } }, null);
            HttpsURLConnection http = (HttpsURLConnection) new URL("https://" + session.mVpnIp + ":" + session.mVpnPort + "/efs/" + op
                    + "?storage=" + where.mRappStorageId + "&path=" + URLEncoder.encode(where.mPathFile, "UTF-8") + query).openConnection();
            http.setSSLSocketFactory(tls.getSocketFactory());
            http.setHostnameVerifier((host, ssl) -> true);
            http.setRequestProperty("Cookie", "TWFID=" + session.mSession);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body);
            }
            if (http.getResponseCode() != 200) {
                throw new EFSException(new String(http.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
            }
            try (InputStream in = http.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new EFSException("101");
        }
    }

    @Implementation
    protected synchronized void efsStartup(EFSConfig config) throws EFSException {
        if (config.mSession == null || config.mVpnIp == null) {
            throw new EFSException("1");
        }
        new File(config.mLocalRootPath).mkdirs();
        engine = config;
    }

    @Implementation
    protected synchronized void efsCleanup() {
        engine = null;
        jobs.clear();
    }

    @Implementation
    protected synchronized void efsUpdateSession(String sessionId, int vpnPort) throws EFSException {
        if (engine == null) {
            throw new EFSException("1");
        }
        engine.mSession = sessionId;
        engine.mVpnPort = vpnPort;
    }

    @Implementation
    protected synchronized int efsCreateJob(int jobType) throws EFSException {
        if (engine == null) {
            throw new EFSException("1");
        }
        jobs.add(++lastJob);
        return lastJob;
    }

    @Implementation
    protected synchronized void efsDestroyJob(int handle) {
        jobs.remove(handle);
    }

    @Implementation
    protected synchronized void efsCancel(int jobId) throws EFSException {
        if (!jobs.contains(jobId)) {
            throw new EFSException("2");
        }
        jobs.remove(jobId);
    }
}
