/*
 * Holds one progress update: bytes received, total bytes, and the owning downloader.
 */
package com.garsadex.vpn.client.service.appstore;

class DownloadProgress 
{
    public long bytesDone;

    public long bytesTotal;

    final AppDownloader downloader;
    
    DownloadProgress(AppDownloader appdownloader)
    {
  
        downloader = appdownloader;
        
    }
 
}
