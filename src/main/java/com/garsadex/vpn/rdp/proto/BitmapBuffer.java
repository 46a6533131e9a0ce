/*
 * Holds the one bitmap the engine renders the remote screen into, sized from the connection's
 * options, and paints the RemoteApp tray bar over its bottom rows. recreate and recycle replace or
 * drop it under the object lock, so callers should fetch getBitmap again after either. The size
 * getters read 0 while no bitmap exists.
 */
package com.garsadex.vpn.rdp.proto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.garsadex.vpn.rdp.proto.event.TrayIcon;
import com.garsadex.vpn.rdp.proto.event.TrayIconList;
import com.garsadex.vpn.rdp.util.HackBitmap;

/** The session's frame buffer (RGB 565, the size of the remote screen); the engine draws into it. */
public final class BitmapBuffer
{
    /** The tray bar at the bottom of a RemoteApp screen; its icons are 16 px, 22 px apart from width - 10. */
    private static final int TRAY_HEIGHT = 22;

    private final RdpConn conn;
    private Bitmap bitmap;

    public BitmapBuffer(RdpConn conn)
    {
        this.conn = conn;
        recreate();
    }

    public synchronized void recreate()
    {
        recycle();
        // Options default width and height to 0; the clamp to 1 keeps bitmap creation from getting
        // a zero size.
        bitmap = HackBitmap.createBitmap(Math.max(1, conn.options.width), Math.max(1, conn.options.height), Bitmap.Config.RGB_565);
    }

    public synchronized void recycle()
    {
        if (bitmap != null)
            bitmap.recycle();
        bitmap = null;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public int getWidth()
    {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight()
    {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public int getTrayTop()
    {
        // For a 768-row screen the tray starts at row 746; with no bitmap this gives -22.
        return getHeight() - TRAY_HEIGHT;
    }

    public synchronized void drawTray(TrayIconList tray)
    {
        if (bitmap == null)
            return;
        Canvas canvas = new Canvas(bitmap);
        int top = getTrayTop();
        canvas.clipRect(0, top, getWidth(), getHeight());
        canvas.drawColor(Color.LTGRAY);
        synchronized (tray)
        {
            for (int i = 0; i < tray.size(); i++)
            {
                TrayIcon icon = tray.get(i);
                if (icon.getBitmap() == null)
                    continue;
                // Icons fill from right to left: for width 1024, icon 0 spans x 995..1011 and icon
                // 1 spans x 973..989, each 16 px square from top + 3. An icon without a bitmap
                // still keeps its slot.
                int right = getWidth() - 10 - i * TRAY_HEIGHT;
                canvas.drawBitmap(icon.getBitmap(), null, new Rect(right - 19, top + 3, right - 3, top + 19), null);
            }
        }
    }
}
