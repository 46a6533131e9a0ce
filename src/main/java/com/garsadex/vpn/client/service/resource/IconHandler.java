/*
 * Runs on the Looper of the thread that created it. It forwards each received icon, with the list
 * position fixed at construction, to the loader's listener if one is set.
 */
package com.garsadex.vpn.client.service.resource;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

class IconHandler extends Handler {

    final IconLoader owner;
    final int position;

    IconHandler(IconLoader owner, int position){
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void handleMessage(Message msg) {
        if (owner.listener != null) {
            owner.listener.imageLoaded((Drawable) msg.obj, position);
        }
    }
}
