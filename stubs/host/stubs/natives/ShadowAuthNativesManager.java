package stubs.natives;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libauth (native, not in the tree). So far the calls the connect job makes: the start-up and the
 * mobile id the gateway sees (a keyed digest of the Android id, so one device always sends the same id).
 */
@Implements(className = "com.garsadex.vpn.client.service.auth.AuthNativesManager")
public class ShadowAuthNativesManager {
    private static final String MOBILE_ID_KEY = "garsadex-mobileid";

    @Implementation
    protected boolean nAuthNativesManagerInit(String filesDir, int clientRank) {
        return true;
    }

    @Implementation
    protected String nEncryptMobileId(String mobileId) {
        return digest(MOBILE_ID_KEY + ":" + mobileId);
    }

    @Implementation
    protected String nDeprecatedEncryptMobileId(String mobileId) {
        return digest(mobileId);
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
