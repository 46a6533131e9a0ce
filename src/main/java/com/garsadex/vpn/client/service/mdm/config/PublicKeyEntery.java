/*
 * Derives a 16-character hex key from a public key, taken from either the first certificate this
 * app is signed with or a certificate in a JKS keystore file. Both routes hex-encode the encoded
 * public key, hash that hex text with MD5, hex-encode the digest and keep its first 16 characters.
 * Lookup errors are caught and printed, not thrown.
 */
package com.garsadex.vpn.client.service.mdm.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class PublicKeyEntery {
    /**
     * Hashes the hex text of the app's signing key. That text is ASCII, so the default charset
     * used by getBytes does not change the bytes.
     */
    public static String getCryptKey(Context context) {
        String keyStr = "";

        try {
            keyStr = getPublicKey(context);
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(keyStr.getBytes());
            byte[] md5Bytes = md.digest();

            keyStr = getFormattedText(md5Bytes);
            // An MD5 digest is 16 bytes, so the hex text has 32 characters. Keeping 16 keeps only
            // the first 8 digest bytes.
            keyStr = keyStr.substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            keyStr = "";
        }

        return keyStr;
    }

    public static String getCryptKey(String path, String password, String spec) {
        String keyStr = "";

        try {
            keyStr = getPublicKey(path, password, spec);
            // The keystore route gives null on any load or lookup error and an empty string for a
            // missing file. Both end here with an empty key.
            if (keyStr == null || keyStr.isEmpty()) {
                return "";
            }
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(keyStr.getBytes());
            byte[] md5Bytes = md.digest();

            keyStr = getFormattedText(md5Bytes);
            keyStr = keyStr.substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            keyStr = "";
        }

        return keyStr;
    }

    private static String getFormattedText(byte[] bytes) {
        final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        int len = bytes.length;
        StringBuilder buf = new StringBuilder(len * 2);
        for (int j = 0; j < len; j++) {
            // The mask strips the sign extension: byte 0xA7 is -89, -89 >> 4 is -6, and -6 & 0x0f
            // is 10, giving 'A'. Then 0xA7 & 0x0f gives '7'.
            buf.append(HEX_DIGITS[(bytes[j] >> 4) & 0x0f]);
            buf.append(HEX_DIGITS[bytes[j] & 0x0f]);
        }
        return buf.toString();
    }

    public static String getPublicKey(Context context) {
        String publicKey = "";
        PackageInfo pinfo;
        try {
            pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            X509Certificate cert = (X509Certificate) cf
                    .generateCertificate(new ByteArrayInputStream(pinfo.signatures[0]
							.toByteArray()));

			byte[] pkEncoded = cert.getPublicKey().getEncoded();
			publicKey = getFormattedText(pkEncoded);
		} catch (Exception e) {
		    e.printStackTrace();
		}

		return publicKey;
	}

	private static String getPublicKey(File file, String password, String spec) {
        KeyStore store;
        String publicKey = null;
        try {
            store = KeyStore.getInstance("JKS");
            FileInputStream storeIS;

            storeIS = new FileInputStream(file);

            try {
                store.load(storeIS, password.toCharArray());
            } finally {
                storeIS.close();
            }

            // The certificate is looked up under alias spec. getCertificate returns null for an
            // unknown alias, so this chain throws and the catch leaves publicKey null.
            PublicKey key = store.getCertificate(spec).getPublicKey();

            byte[] pk = key.getEncoded();
            publicKey = getFormattedText(pk);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return publicKey;
    }

    public static String getPublicKey(String path, String password, String spec) {
        File file = new File(path);
        if (!file.exists()) {
            System.err.println(path);
            return "";
        }

        return getPublicKey(file, password, spec);
    }
}
