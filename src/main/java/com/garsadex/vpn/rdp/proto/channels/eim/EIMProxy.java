/*
 * Gateway to native code for image transfer: all four calls are native and take the channel's
 * session handle, and the transfer, cancel and check calls also take the 16-bit task id.
 */
package com.garsadex.vpn.rdp.proto.channels.eim;

public class EIMProxy {
    private EimChannel channel;

    public EIMProxy()  {};

    public EIMProxy(EimChannel channel)
    {
        this.channel = channel;
    }
    public native void eimCreate(long session, String clientPlatform);

    public native boolean eimTransFile(long session, short taskId);

    public native void eimTransCancel(long session, short taskId);

    public native void eimCheck(long session, String fileName, short taskId);
}
