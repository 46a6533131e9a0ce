/*
 * Encrypts and decrypts whole streams with AES under a key derived from text, and turns bytes into
 * lowercase hex and back. Each run builds its own Cipher, so one HexCodec can serve repeated
 * calls. Streams are flushed but left open for the caller to close.
 */
package com.garsadex.vpn.rdp.util.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Keyed cipher (AES with the MD5 of the key text) for stored secrets, and hex text for its bytes. */
public class HexCodec {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();
	private final SecretKeySpec key;

	public HexCodec(String keyText) throws GeneralSecurityException {
		// MD5 yields 16 bytes, which makes this an AES-128 key; the text becomes bytes in the
		// platform's default charset.
		key = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(keyText.getBytes()), "AES");
	}

	public void encrypt(InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
		run(Cipher.ENCRYPT_MODE, in, out);
	}

	public void decrypt(InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
		run(Cipher.DECRYPT_MODE, in, out);
	}

	private void run(int mode, InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			// update returns null while too few bytes for a whole block are buffered; doFinal then
			// emits the rest, adding PKCS5 padding when encrypting and checking it when
			// decrypting.
			byte[] part = cipher.update(buffer, 0, n);
			if (part != null) {
				out.write(part);
			}
		}
		out.write(cipher.doFinal());
		out.flush();
	}

	public static String encode(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking after the shift undoes sign extension, so byte 0xA5 becomes "a5".
			sb.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
		}
		return sb.toString();
	}

	public static byte[] decode(String hex) {
		// An odd-length string drops its last character, and a pair that isn't hex makes parseInt
		// throw NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static String byte2hex(byte[] bytes) {
		return encode(bytes);
	}

	public static byte[] hex2byte(String hex) {
		return decode(hex);
	}
}
