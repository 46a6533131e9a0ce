/*
 * Upload twin of StartDownloadTask: run fetches the TransferFM's pending upload task and hands the
 * result unchanged to startUploadNext.
 */
package com.garsadex.vpn.client.service.easyfile;

import com.garsadex.vpn.client.service.easyfile.common.EFSConstants;

class StartUploadTask implements Runnable {
    final TransferFM transferManager;
    
    StartUploadTask(TransferFM fm){
        transferManager = fm;
    }

    public void run() {
        ESFile esFile = transferManager.getPenddingTask(EFSConstants.TaskType_Upload);
        transferManager.startUploadNext(esFile);
    }
}
