/*
 * Declares the native calls for one connection's engine: connecting with a timeout, running its
 * loop into the frame bitmap, resizing, sending keyboard, mouse and virtual-channel input, moving
 * audio data, and shutting down. The Java object itself only keeps the connection it was made for.
 */
package com.garsadex.vpn.rdp.proto;

import android.graphics.Bitmap;

/** The RDP engine (libngs): one instance per connection; it calls back into its RdpConn. */
public final class NgsInstance
{
    /**
     * Final, so an instance stays bound to the connection it was created with.
     */
    private final RdpConn conn;

    public NgsInstance(RdpConn conn)
    {
        this.conn = conn;
    }

    public native boolean ngsConnect(int timeout);

    public native int ngsLoop(Bitmap bitmap);

    public native void ngsDisconnect();

    public native void ngsUninit();

    public native boolean ngsReinit(RdpConn conn);

    public native void fetchRect(int[] rect);

    public native boolean resizeWindow(Bitmap bitmap, int width, int height);

    public native boolean sendSrapResolutionReq(int width, int height);

    public native void sendKbInput(int flags, int type, int code);

    public native void sendMouseInput(int flags, int x, int y);

    public native void sendKbSynchronize(int flags);

    public native boolean sendVCPacket(int channel, byte[] data, int length);

    public native int fetchWaveData(byte[] buf);

    public native void completeWaveData();

    public native void cleanSoundQueue();

    public native void updateSndFormat(byte[] format);

    public native void updateAudinFormat(byte[] format);

    public native long getNGSInstance();
}
