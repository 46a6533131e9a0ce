/*
 * Runnable that, when run, fetches the TransferFM's pending download task and passes it straight
 * to startDownloadNext, so TransferFM decides which file starts and how.
 */
package com.garsadex.vpn.client.service.easyfile;

import com.garsadex.vpn.client.service.easyfile.common.EFSConstants;

class StartDownloadTask implements Runnable {
    final TransferFM transferManager;
    
    StartDownloadTask(TransferFM fm){
        transferManager = fm;
    }

    public void run() {
        
        ESFile esFile = transferManager.getPenddingTask(EFSConstants.TaskType_Download);
        transferManager.startDownloadNext(esFile);
    }
}
