/*
 * Receives progress callbacks while a DownloadTask writes the response body, and forwards
 * throttled updates to the task. Once the task's cancelled flag is set, it disconnects the
 * connection instead of reporting.
 */
package com.garsadex.vpn.client.service.appstore;

class DownloadProgressListener implements com.github.kevinsawicki.http.HttpRequest.UploadProgress {
    final DownloadTask task;
    private long lastReported;
    private long reportThreshold;

    DownloadProgressListener(DownloadTask downloadtask)
    {
        task = downloadtask;
        lastReported = 0L;
        reportThreshold = 0L;
    }

    @Override
    public void onUpload(long downloaded, long total)
    {
        if(task.cancelled)
        {
            task.connection.disconnect();
            return;
        }
        
        // The step is one twentieth of the first total seen, so 2,000,000 bytes gives 100,000 and
        // about 20 updates. The last stretch below one step reports every time, and a total under
        // 20 leaves the step at 0, so every callback reports.
        if(reportThreshold == 0L) {
            reportThreshold = total / 20L;
        }
        
        if(downloaded - lastReported >= reportThreshold || total - downloaded < reportThreshold)
        {
            lastReported = downloaded;
            DownloadProgress downloadprogr = new DownloadProgress(task.downloader);
            
            downloadprogr.bytesDone = downloaded;
            downloadprogr.bytesTotal = total;
            task.reportProgress(new DownloadProgress[] {
                downloadprogr
            });
        }
    }
}
