/*
 * Wraps HexCodec, keyed by a string, in helpers that encrypt and decrypt strings, streams and byte
 * arrays. Each variant builds a fresh codec and pipes its input through codec.encrypt or
 * codec.decrypt into an output stream. Every exception becomes a failure value instead of being
 * thrown: an empty string for the string forms, false for the stream forms and null for the byte
 * forms. String ciphertext travels as hex text, converted with HexCodec's hex2byte and byte2hex.
 */
package com.garsadex.vpn.client.service.mdm.config;

import android.util.Log;

import com.garsadex.vpn.rdp.util.crypto.HexCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Common {
    private static String TAG = "Common";

    /**
     * Input is hex text and is turned into bytes before decrypting. The plaintext is read back
     * with the platform default charset. An empty result is logged but still returned as an empty
     * string, unlike the byte form, which returns null.
     */
    public static String decrypt(String input, String key) {
        try {
            HexCodec codec = new HexCodec(key);

            byte[] inputBytes = HexCodec.hex2byte(input);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(inputBytes);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            codec.decrypt(inputStream, byteArrayOutputStream);
            if (byteArrayOutputStream.size() <= 0) {
                Log.e("MDM", "Decrypt string output stream size is 0");
            }

            return byteArrayOutputStream.toString();
        } catch (Exception e) {
            System.out.print("Decrpyt string failed!");
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The caller owns both streams and they are not closed here. A true result only means no
     * exception was thrown, not that any bytes were written.
     */
    public static boolean decrypt(InputStream inputStream, OutputStream outputStream, String key) {
        try {
            HexCodec codec = new HexCodec(key);
            codec.decrypt(inputStream, outputStream);

            return true;
        } catch (Exception e) {
            System.out.print("Decrpyt stream failed!");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null for both an exception and an empty result, so callers such as
     * MdmConfig.loadFile cannot tell the two apart.
     */
    public static byte[] decrypt(byte[] input, String key) {
        try {
            HexCodec codec = new HexCodec(key);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(input);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            codec.decrypt(inputStream, byteArrayOutputStream);
            if (byteArrayOutputStream.size() <= 0) {
                Log.e(TAG, "Decrypt out size is 0");
                return null;
            }

            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            System.out.print("Decrpyt string failed!");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Plaintext is encoded with the platform default charset, and the ciphertext is returned as
     * hex, the form the String decrypt expects.
     */
    public static String encrypt(String input, String key) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(input.getBytes());
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            HexCodec codec = new HexCodec(key);
            codec.encrypt(inputStream, byteArrayOutputStream);

            return HexCodec.byte2hex(byteArrayOutputStream.toByteArray());
        } catch (Exception e) {
            System.out.print("Encrpyt string failed!");
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same contract as the stream decrypt: the streams stay open, and true only means no exception
     * was thrown.
     */
    public static boolean encrypt(InputStream inputStream, OutputStream outputStream,
            String key) {
        try {
            HexCodec codec = new HexCodec(key);
            codec.encrypt(inputStream, outputStream);

            return true;
        } catch (Exception e) {
            System.out.print("Decrpyt stream failed!");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Used by MdmConfig.saveFile. Because this returns null on an exception or empty output, that
     * path never writes a file with empty ciphertext.
     */
    public static byte[] encrypt(byte[] input, String key) {
        try {
            HexCodec codec = new HexCodec(key);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(input);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            codec.encrypt(inputStream, byteArrayOutputStream);

            if (byteArrayOutputStream.size() == 0) {
                Log.e(TAG, "Encrypt out size is 0");
                return null;
            }

            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            System.out.print("Decrpyt string failed!");
            e.printStackTrace();
            return null;
        }
    }
}
