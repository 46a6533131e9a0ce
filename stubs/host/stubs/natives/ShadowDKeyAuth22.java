package stubs.natives;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the USB key (a device): the key is a PKCS#12 file, named by the system property usbkey.file (the
 * setting that points the stand-in at it), and the PIN is its password. A PIN that doesn't open it gives "pinError",
 * as the key does; the login request presents its certificate.
 */
@Implements(className = "com.garsadex.vpn.client.service.auth.DKeyAuth$DKeyAuth22")
public class ShadowDKeyAuth22 {
    @Implementation
    protected String usbcertHttpRequest(String url, String cookie, String keyId, String pin) {
        String file = System.getProperty("usbkey.file", "");
        if (!new File(file).isFile()) {
            return null;
        }
        if (ShadowPKCS12Cert.getCertSubject(file, pin) == null) {
            return "pinError";
        }
        byte[] response = ShadowCertAuth22.requestWithCertificate(url, cookie, file, pin);
        return response == null ? null : new String(response, StandardCharsets.UTF_8);
    }
}
