package stubs.natives;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the certificate login of libauth (native, not in the tree): the login request over TLS presenting
 * the client certificate of the PKCS#12 file, opened with its password; the raw response, or null when the file
 * can't be opened.
 */
@Implements(className = "com.garsadex.vpn.client.service.auth.CertAuth$CertAuth22")
public class ShadowCertAuth22 {
    @Implementation
    protected String certHttpRequst(String url, String cookie, String file, String password, String cipher,
            String gmTlsVersion, String sslVersion) {
        byte[] response = requestWithCertificate(url, cookie, file, password);
        return response == null ? null : new String(response, StandardCharsets.UTF_8);
    }

    static byte[] requestWithCertificate(String url, String cookie, String file, String password) {
        try {
            KeyStore store = ShadowPKCS12Cert.load(file, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password.toCharArray());
            KeyManager[] keys = kmf.getKeyManagers();
            return ShadowHttpConnect.request(url, cookie, "", true, keys);
        } catch (Exception e) {
            return null;
        }
    }
}
