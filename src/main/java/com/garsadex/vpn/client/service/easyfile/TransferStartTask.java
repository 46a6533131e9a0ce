/*
 * Starts the next transfer for a given ESFile: run reads the task type from its EsTransferTask and
 * calls startDownloadNext for downloads or startUploadNext for uploads.
 */
package com.garsadex.vpn.client.service.easyfile;

import com.garsadex.vpn.client.service.easyfile.common.EFSConstants;

/**
 * 按任务类型启动下一个传输
 */
class TransferStartTask implements Runnable {
    final ESFile esFile;
    final TransferFM transferManager;

    TransferStartTask(TransferFM fm, ESFile esFile) {
        transferManager = fm;
        this.esFile = esFile;
    }

    public void run() {
        EsTransferTask taskItem = esFile.getEsTransferTask();
        int taskType = taskItem.getTaskType();
        if (taskType == EFSConstants.TaskType_Download) {
            transferManager.startDownloadNext(esFile);
        } else if (taskType == EFSConstants.TaskType_Upload) {
            transferManager.startUploadNext(esFile);
        }
    }
}
