package com.garsadex.vpn.client.service.appstore;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Loads app icons asynchronously and caches them in memory and
 * in the cache directory.
 */
public class AppIconLoader
{
    Context context;
    IconCacheListener listener;
    HashMap drawableCache;
    private Set pendingTasks;
    private Drawable placeholder;

    public AppIconLoader(Context context1, Drawable defaultDrawable)
    {
        context = null;
        drawableCache = null;
        placeholder = null;
        listener = null;
        pendingTasks = null;
        context = context1;
        drawableCache = new HashMap();
        placeholder = defaultDrawable;
        pendingTasks = new HashSet();
    }

    static String cachePathOf(AppIconLoader loader, String packageId)
    {
        return loader.getCachePath(packageId);
    }

    private String getCachePath(String packageId) {
        return (new File(context.getCacheDir(), packageId + ".png")).getAbsolutePath();
    }

    /**
     * Returns cached icon or a placeholder, and asynchronously loads
     * the real icon if not already cached.
     *
     * @param packageName
     *            key of the application's icon
     * @param iconUrl
     *            remote URL to download the icon from
     * @return cached drawable, or placeholder if not yet loaded
     */
    public Drawable loadIcon(String packageName, String iconUrl)
    {
        Drawable existingDrawable = (Drawable)drawableCache.get(packageName);
        if(existingDrawable != null)
            return existingDrawable;
        
        drawableCache.put(packageName, placeholder);
        IconLoadTask task = new IconLoadTask(this);
        
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {packageName, iconUrl});
        pendingTasks.add(task);
        
        return placeholder;
    }

    public void cancelAll()
    {
        if(pendingTasks != null && pendingTasks.size() > 0)
        {
            for(Iterator iter = pendingTasks.iterator(); iter.hasNext();)
            {
                AsyncTask task = (AsyncTask)iter.next();
                if(!task.isCancelled())
                    task.cancel(true);
            }

        }
        pendingTasks.clear();
    }

    public void setListener(IconCacheListener iconcachelistener)
    {
        listener = iconcachelistener;
    }

    public void putDrawable(String key, Drawable drawable)
    {
        drawableCache.put(key, drawable);
    }
}
