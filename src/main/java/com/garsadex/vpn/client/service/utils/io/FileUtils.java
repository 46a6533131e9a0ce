/*
 * Reads and writes whole files in the app's private storage through the Context file API. Text is
 * converted with the platform default charset both ways, so a string written here reads back the
 * same on that device.
 */
package com.garsadex.vpn.client.service.utils.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies the stream in 1 KiB chunks until read returns -1, so the whole file is returned
     * whatever its size. A missing file makes openFileInput throw FileNotFoundException.
     */
    public static String readFile(Context context, String path) throws IOException {
        InputStream fis = context.openFileInput(path);
        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        final int bufsiz = 1024;
        byte[] buf = new byte[bufsiz];
        int readSize;
        while ((readSize = fis.read(buf)) != -1) {
            fos.write(buf, 0, readSize);
        }
        byte[] data = fos.toByteArray();
        fos.close();
        fis.close();
        return new String(data);
    }
    public static void writeFile(Context context, String path, String data) throws IOException {
        // MODE_PRIVATE replaces any existing file instead of appending to it. The finally block
        // closes the stream even when write fails.
        OutputStream fos = context.openFileOutput(path, Context.MODE_PRIVATE);
        try {
            fos.write(data.getBytes());
        } finally {
            fos.close();
        }
    }
    public static void writeFile(Context context, String path, byte[] data) throws IOException {
        OutputStream fos = context.openFileOutput(path, Context.MODE_PRIVATE);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }
}
