package com.garsadex.vpn.client.service.appstore;

/**
 * Callbacks for download task progress and completion.
 */
public interface DownloadListener 
{

    /**
     * Called periodically with download progress.
     *
     * @param taskId
     *            the downloader task identifier
     * @param downloaded
     *            bytes downloaded so far
     * @param total
     *            total bytes to download
     */
    void onProgressUpdate(long taskId, long downloaded, long total);

    /**
     * Called when download completes (or fails with null path).
     *
     * @param taskId
     *            the downloader task identifier
     * @param absolutePath
     *            absolute path of the saved file, or null on cancellation/error
     */
    void onDownloadComplete(long taskId, String absolutePath);
}
