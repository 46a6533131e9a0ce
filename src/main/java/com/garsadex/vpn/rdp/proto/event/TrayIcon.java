/*
 * Holds one tray icon's identifying numbers and a 16x16 bitmap decoded from image bytes.
 * updateBitmap replaces the bitmap, recycling both the previous one and the unscaled decode.
 * releaseBitmap frees the bitmap when the list drops the icon.
 */
package com.garsadex.vpn.rdp.proto.event;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garsadex.vpn.client.service.utils.logger.Log;

public class TrayIcon {

    private static final String TAG = "b";

    private int hwnd = -1;
    private int pid = -1;
    private int nid = -1;
    private int callback = -1;
    private Bitmap bitmap = null;

    public TrayIcon(int _hwnd, int _pid, int _nid, int _callback, byte[] bitmap) {
        this.hwnd = _hwnd;
        this.pid = _pid;
        this.nid = _nid;
        this.callback = _callback;

        updateBitmap(bitmap);
    }

    public int getHwnd() {
        return this.hwnd;
    }

    public void updateBitmap(byte[] data) {
        // Null data keeps the current bitmap. A decode or scaling exception is logged and also
        // leaves it in place.
        if (data == null) {
            return;
        }

        Bitmap raw = null;
        Bitmap scaled = null;
        try {
            raw = BitmapFactory.decodeByteArray(data, 0, data.length);
            scaled = Bitmap.createScaledBitmap(raw, 16, 16, true);
            if (this.bitmap != null) {
                this.bitmap.recycle();
            }

            this.bitmap = scaled;
        } catch (Exception e) {
            Log.error(TAG, "Exception:", e);
        } finally {
            // createScaledBitmap can return its source when the size already matches, so raw is
            // recycled only when it differs from the kept bitmap.
            if (raw != null && raw != scaled) {
                raw.recycle();
            }
        }
    }

    public int getPid() {
        return this.pid;
    }

    public int getNid() {
        return this.nid;
    }

    public int getCallback() {
        return this.callback;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * The field still refers to the recycled bitmap afterwards, so callers must not draw it once
     * the icon is removed.
     */
    public void releaseBitmap() {
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
    }

    @Override
    public String toString() {
        String s = "";
        s += "hwnd = " + this.hwnd + ", ";
        s += "pid = " + this.pid + ", ";
        s += "nid = " + this.nid + ", ";
        s += "callback = " + this.callback + ", ";
        s += "bmp = " + this.bitmap;
        s += ", " + super.toString();
        return s;
    }
}
