package com.garsadex.vpn.client.service.appstore;

import android.os.Environment;
import android.support.v4.util.LongSparseArray;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;

/**
 * Manages asynchronous APP downloads via DownloadTask.
 */
public class AppDownloader {

    private LongSparseArray tasks = new LongSparseArray();
    DownloadListener listener = null;
    private static long nextTaskId = 0;
    
    /**
     * Returns the local directory for storing downloaded APK files.
     *
     * @return the download directory
     */
    static File getDownloadDir() {
        
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            File dstFile = new File(sdcardPath + "/vpnclient/download/");
            if(!dstFile.exists()) {
                dstFile.mkdirs();
            }
            return dstFile;
        } catch(Exception e) {
            Log.warn("AppStore-Downloader", "Make directory fail. ", e);
        }
        
        return null;
    }

    /**
     * Starts a new download for the given URL.
     * Assigns a unique task ID and delegates to DownloadTask.
     *
     * @param url
     *            the download URL
     * @return task ID (>= 0) or -1 on invalid argument
     */
    public long startDownload(String url)
    {
        if(url == null)
            return -1L;

        // 生成任务id
        long taskId;
        
        synchronized(AppDownloader.class) {
            taskId = nextTaskId;
            nextTaskId = taskId + 1L;
        }
       
        DownloadTask task = new DownloadTask(this, taskId);
        tasks.append(taskId, task);
        task.execute(new String[] {url});
     
        return taskId;
    }

    public void cancelAll()
    {
    	int i;
        for(i = 0; i < tasks.size(); i++) {
            DownloadTask abort = (DownloadTask) tasks.get(tasks.keyAt(i));
            abort.requestCancel();
        }
        tasks.clear();
    }

    public void cancelDownload(long taskId)
    {
        DownloadTask abort = (DownloadTask)tasks.get(taskId);
        if(abort != null)
        {
            abort.requestCancel();
            tasks.remove(taskId);
        }
    }

    public void setListener(DownloadListener downloadlistener)
    {
        listener = downloadlistener;
    }

}
