/*
 * Envelope passed between the service's threads as Message.obj, carrying a sender handler, a
 * target handler, a message code and a payload, so the receiver can reply to mFrom.
 */
package com.garsadex.vpn.client.service.mdm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.utils.logger.Log;

public class ThreadMessage {
    private static final String TAG = "ThreadMessage";

    public static final int MSG_ERROR_REPLY = 0;
    public static final int MSG_EXIT = 1;
    public static final int MSG_EXIT_REPLY = -1;

    public Handler mFrom = null;
    public Handler mTo = null;
    public int mWhat = MSG_ERROR_REPLY;

    public Object mData = null;
    private Bundle mExtras;

    public ThreadMessage(Handler from, Handler to, int what, Object data) {
        mFrom = from;
        mTo = to;
        mWhat = what;
        mData = data;
        mExtras = new Bundle();
    }

    public String getExtraData(String key) {
        String re = null;
        if (key != null) {
            re = mExtras.getString(key);
        }
        return re;
    }

    public void putExtraData(String key, String value) {
        mExtras.putString(key, value);
    }

    public void sendToTarget() {
        if (mTo == null) {
            Log.a(TAG, "target is null");
            return;
        }
        // The message object is this envelope, so receivers cast msg.obj back to ThreadMessage; a
        // null target is logged and the message dropped, which is what happens to replies for
        // senderless requests.
        Message msg = mTo.obtainMessage(mWhat, this);
        msg.sendToTarget();
    }
}
