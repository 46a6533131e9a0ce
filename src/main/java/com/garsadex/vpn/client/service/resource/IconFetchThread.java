/*
 * Downloads one icon on a background thread. On success it stores the icon in IconLoader's static
 * cache under its name and posts it as message 0 to the given handler. A failed download sends
 * nothing.
 */
package com.garsadex.vpn.client.service.resource;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;

class IconFetchThread extends Thread {

    final IconLoader owner;
    final String url;
    final Handler handler;

    IconFetchThread(IconLoader owner, String url, Handler handler){
        this.owner  = owner;
        this.url    = url;
        this.handler = handler;
    }

    @Override
    public void run() {
        Drawable d = IconLoader.downloadIcon(url);
        if(d != null){
            owner.cache.put(url, new SoftReference(d));
            Message msg = handler.obtainMessage(0, d);
            handler.sendMessage(msg);
        }
    }
}
