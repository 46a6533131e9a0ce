/*
 * Routes each message by its what code to the owning RdpSessionManager. Code 18 starts RdpProtocol
 * with the message data and this handler. Codes 13 and 1 pass connect results and session events
 * only while enabled is set, and codes 14 and 17 always reach the manager.
 */
package com.garsadex.vpn.client.rdp;

import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.rdp.proto.RdpProtocol;

/**
 * 定义与rdp对象的交互通道，对应rdp客户端事件回调函数
 *
 */
class RdpMessageHandler extends Handler {
    final RdpSessionManager owner;
    /**
     * Starts false, so connect results and session events are dropped until a caller turns it on.
     */
    public boolean enabled = false;

    RdpMessageHandler(RdpSessionManager manager) {
        owner = manager;
    }

    /* (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg) {
        // Any code not listed below is ignored.
        switch (msg.what) {
            case 18:
                RdpProtocol.start2(msg.getData(), RdpSessionManager.getInstance(), this);
                break;
                
            case 13:
                if (enabled) {
                    owner.onConnectResult(msg.getData());
                }
                break;

            case 14:
                owner.handleLowMemory();
                break;

            case 1:
                if (enabled) {
                    owner.onSessionEvent((RdpSession)msg.obj, msg.arg1, msg.arg2, msg.getData());
                }
                break;

            case 17:
                owner.removeSession((RdpSession)msg.obj);
                break;
        }
    }
}
