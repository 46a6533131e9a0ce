package com.garsadex.vpn.rdp.proto;

/** The remote cursor: its shape from the engine and where it stands on the screen. */
public final class CursorInfo
{
    public int x;
    public int y;
    public int posX;
    public int posY;
    public final int hotX;
    public final int hotY;
    public final int width;
    public final int height;
    public final int[] pixels;
    private final RdpConn conn;

    public CursorInfo(RdpConn conn, int hotX, int hotY, int width, int height, int[] pixels, boolean landscape)
    {
        this.conn = conn;
        this.hotX = hotX;
        this.hotY = hotY;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        setLandscape(landscape);
    }

    /** Puts the cursor in the middle of the screen, whichever way it is turned. */
    public synchronized void setLandscape(boolean landscape)
    {
        int w = conn.options.width;
        int h = conn.options.height;
        x = (landscape ? Math.max(w, h) : Math.min(w, h)) / 2;
        y = (landscape ? Math.min(w, h) : Math.max(w, h)) / 2;
        posX = x;
        posY = y;
    }
}
