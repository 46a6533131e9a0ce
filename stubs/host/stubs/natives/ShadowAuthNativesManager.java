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

    /** The EMM data's encryption: one scheme with the stand-in gateway (Base64 of the UTF-8 text). */
    @Implementation
    protected String nEncryptoData(String content) {
        return java.util.Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected String nDecryptoData(String content) {
        return new String(java.util.Base64.getDecoder().decode(content.trim()), StandardCharsets.UTF_8);
    }

    /** The authorization request: the parameters posted as a form; the answer's body. */
    @Implementation
    protected String nRequetAuthorCheck(String url, java.util.Map requestParams, String postData, String clientVersion) {
        StringBuilder form = new StringBuilder();
        for (Object key : requestParams.keySet()) {
            form.append(form.length() == 0 ? "" : "&").append(key).append('=')
                    .append(java.net.URLEncoder.encode(String.valueOf(requestParams.get(key)), StandardCharsets.UTF_8));
        }
        byte[] response = ShadowHttpConnect.request(url, null, form.toString(), "POST".equals(postData), null);
        if (response == null) {
            return null;
        }
        String raw = new String(response, StandardCharsets.UTF_8);
        return raw.substring(raw.indexOf("\r\n\r\n") + 4);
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
