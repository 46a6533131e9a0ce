/*
 * Downloads one APK URL in the background into the downloader's directory as easyapp followed by
 * the task id and .apk. It then passes the path, or null on failure, to the downloader's listener.
 * DownloadProgressListener reads the cancelled flag and the connection, and sends progress back
 * through reportProgress, which AsyncTask delivers to onProgressUpdate on the main thread.
 */
package com.garsadex.vpn.client.service.appstore;

import android.os.AsyncTask;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.io.IOException;

class DownloadTask extends AsyncTask
{

    final AppDownloader downloader;
    private final long taskId;
    /**
     * Volatile because requestCancel can set it from another thread while the worker thread's
     * progress listener reads it.
     */
    volatile boolean cancelled;
    com.github.kevinsawicki.http.HttpRequest connection;

    public DownloadTask(AppDownloader appdownloader, long taskid)
    {
        super();
        cancelled = false;
        downloader = appdownloader;
        taskId = taskid;
    }

    protected String downloadInBackground(String apkUrl[])
    {
        // A task cancelled through AsyncTask before it starts returns null at once.
        if(isCancelled() == true) {
        	return null;
        }
        
        String url = apkUrl[0];
        
        File file = null;
        
        try
        {
        	
            connection = com.github.kevinsawicki.http.HttpRequest.get((CharSequence) url);
          
            if(url.startsWith("https://"))
            {
                connection.trustAllCerts();
                connection.trustAllHosts();
            }
           
            // A response that ok() rejects returns null before any file is created.
            if(!connection.ok()) {
                return null;
            }
         
            boolean make = false;
            
            // create dest apk file
            try 
            {
            	
                File downloadDir = AppDownloader.getDownloadDir();
                
                if(downloadDir == null) {
                    return null;
                }
                
                // The name depends only on taskId, so two downloads with the same id write into
                // the same file.
                file = new File(downloadDir, "easyapp" + taskId + ".apk");
                if(file.exists() == false) {
                    make = file.createNewFile();
                } else {
                    make = true;
                }
                
                // A failed create is only logged; receive still tries to write the file.
                if(!make) {
                    Log.warn("AppStore-Downloader", "create new file fail.");
                }
                
            } 
            catch(IOException e) 
            {
            	
                Log.error("AppStore-Downloader", "make dir or create file fail. ", e);
            }

            // Makes the file readable by all users; the false argument means the permission is not
            // limited to the owner.
            file.setReadable(true, false);
            
            connection.progress(new DownloadProgressListener(this));
            // If receive throws, the catch below deletes the partial file.
            connection.receive(file);
            return file.getAbsolutePath();
        }
        catch(Exception exception)
        {
            // Any failure after the file was chosen deletes it, so no partial APK is left, and the
            // task returns null.
            if(file != null && file.exists()) {
                file.delete();
            }
            
         
        }
        
        return null;
    }

    void reportProgress(DownloadProgress progress[])
    {
        publishProgress(progress);
    }

    public void requestCancel()
    {
        cancelled = true;
    }

    protected void onDownloaded(String filename)
    {
        // This runs on both success and failure; a null filename means the download did not
        // complete.
        if(downloader.listener != null) {
            downloader.listener.onDownloadComplete(taskId, filename);
        }
    }

    protected void onDownloadProgress(DownloadProgress downloadprogress[])
    {
        // Only the first element is read, and the listener always publishes a single-element
        // array.
        DownloadProgress downloadprogr = downloadprogress[0];
        if(downloader.listener != null) {
            downloader.listener.onProgressUpdate(taskId, downloadprogr.bytesDone, downloadprogr.bytesTotal);
        }
    }

    /**
     * params must be a String array with the URL first.
     */
    protected Object doInBackground(Object params[])
    {
        return downloadInBackground((String[])params);
    }

    protected void onPostExecute(Object obj)
    {
        onDownloaded((String)obj);
    }

    protected void onProgressUpdate(Object params[])
    {
        onDownloadProgress((DownloadProgress[])params);
    }
}
