package stubs.natives;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libauth (native, not in the tree). So far: the start-up, the mobile id the gateway sees (a keyed
 * digest of the Android id, so one device always sends the same id) and the RSA encryption of the password.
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

    /** RSA (PKCS#1 v1.5) with the gateway's modulus (hex) and exponent; the ciphertext as hex. */
    @Implementation
    protected String nRSAEncryptWithKeyAndExponet(String src, String key, int exp) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(key, 16), BigInteger.valueOf(exp))));
            return new BigInteger(1, cipher.doFinal(src.getBytes(StandardCharsets.UTF_8))).toString(16);
        } catch (Exception e) {
            return null;
        }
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
