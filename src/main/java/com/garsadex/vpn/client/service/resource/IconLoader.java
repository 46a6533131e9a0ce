/*
 * Loads resource icons from the gateway's /por/svpnrcico/ path. It keeps a process-wide cache of
 * soft references, so the garbage collector can reclaim icons when memory runs short. loadIcon
 * returns a cached icon at once, or starts an IconFetchThread and returns null. That thread caches
 * the download and posts it to an IconHandler, which hands it, with its list position, to the
 * instance's current listener.
 */
package com.garsadex.vpn.client.service.resource;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.io.FileUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class IconLoader {

    /**
     * Shared by every pending download of this instance and replaced on each loadIcon call, so the
     * most recent listener receives all results. When it is null, results are dropped.
     */
    ImageLoadListener listener;

    /**
     * Static, so all IconLoader instances share it; it is keyed by file name and holds
     * SoftReference wrappers around Drawables.
     */
    static HashMap cache = new HashMap();

    /**
     * Returns null both when the name was never cached and when its icon has already been garbage
     * collected.
     */
    public static Drawable getCachedIcon(String fileName) {
        if (cache.containsKey(fileName)) {
            SoftReference ref = (SoftReference) cache.get(fileName);
            return (Drawable) ref.get();
        }
        return null;
    }

    /**
     * Fetches synchronously, so it must run off the main thread. It returns null on a null
     * response or any exception, and it writes a copy of the bytes to app file storage under the
     * same name before decoding.
     */
    public static Drawable downloadIcon(String fileName) {

        HttpConnect http = new HttpConnect();

        byte[] data;

        try {
            String site = buildIconUrl(fileName);
            data = http.requestBytesWithURL(site, null, "GET", null);
            if (data == null) {
                Log.d("resource", "download rc icon error");
                return null;
            }
        } catch (Exception e) {
            Log.d("resource", "download rc icon exception");
            return null;
        }
        try
        {
            // we don't really care if the following fails
            FileUtils.writeFile(SFApplication.getAppContext(), fileName, data);
        }
        catch (Exception ex)
        {
        }
        return Drawable.createFromStream(new ByteArrayInputStream(data), "src");
    }

    /**
     * Strips one trailing '/' from global_host so the joined URL has a single slash before por.
     */
    public static String buildIconUrl(String iconFileName){
        String host = (String) SettingCache.getInstance().getGlobal("global_host");
        if(host.lastIndexOf("/") == host.length() -1){
            host = host.substring(0, host.length() - 1);
        }
        return host + "/por/svpnrcico/" + iconFileName;
    }

    public  Drawable loadIcon(String fileName, int position, ImageLoadListener listener){
        if (cache.containsKey(fileName)) {
            SoftReference ref = (SoftReference) cache.get(fileName);
            Drawable d = (Drawable) ref.get();
            if(d != null){
                return d;
            }
        }

        this.listener = listener;

        // The Handler binds to the calling thread, so that thread needs a Looper and is where the
        // listener callback runs. Nothing tracks downloads in flight, so repeated calls for the
        // same uncached name each start a thread.
        Handler handler = new IconHandler(this, position);

        new IconFetchThread(this, fileName, handler).start();

        return null;
    }

    /**
     * Pending downloads still fill the cache, but their callbacks are dropped.
     */
    public void clearListener(){
        listener = null;
    }
}
