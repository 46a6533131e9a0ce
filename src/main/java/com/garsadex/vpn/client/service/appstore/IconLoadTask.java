/*
 * Makes sure an app icon is on disk, then loads it into the owner's drawable cache. In the
 * background it checks the package's cache path and, if the file is absent, downloads the icon
 * with AppListFetcher.downloadFile. On the main thread it decodes the file and then either caches
 * it and tells the listener, or stores a null drawable and deletes the file.
 */
package com.garsadex.vpn.client.service.appstore;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.File;

class IconLoadTask extends AsyncTask
{

    final AppIconLoader owner;

    private String requestedPackage;

    IconLoadTask(AppIconLoader appiconloader)
    {
        super();
        owner = appiconloader;
    }

    protected String loadIconInBackground(String packageUrl[])
    {
        if(isCancelled() == true) {
        	return null;
        }
        
        String packageName = packageUrl[0];
        // Saved so that a failed load can still be recorded against the package, because the
        // result is null in that case.
        requestedPackage = packageName;
        String remoteUrl = packageUrl[1];
        String localPath = AppIconLoader.cachePathOf(owner, packageName);
        
        File fileh = new File(localPath);
        // An existing file is reused without downloading again; a file that cannot be decoded is
        // caught below.
        if(fileh.exists())
            return packageName;

        if(AppListFetcher.downloadFile(
                remoteUrl, fileh.getAbsolutePath()) == true)
            return packageName;
        
        return null;
    }

    protected void onIconLoaded(String packageName)
    {
        if(packageName == null)
        {
            owner.putDrawable(requestedPackage, (Drawable) null);
            return;
        }
        String localPath = AppIconLoader.cachePathOf(owner, packageName);
       
        BitmapDrawable icon = new BitmapDrawable(owner.context.getResources(), localPath);
        
        // A file that does not decode gives a null bitmap and is deleted, so the next request
        // downloads it again.
        if(icon.getBitmap() != null)
        {
            owner.drawableCache.put(packageName, icon);
            if(owner.listener != null)
                owner.listener.onCacheUpdate(packageName);
        } else
        {
            owner.putDrawable(packageName, (Drawable) null);
            File fileobj = new File(localPath);
            fileobj.delete();
        }
    }

    protected Object doInBackground(Object params[])
    {
        return loadIconInBackground((String[])params);
    }

    protected void onPostExecute(Object obj)
    {
        onIconLoaded((String)obj);
    }
}
