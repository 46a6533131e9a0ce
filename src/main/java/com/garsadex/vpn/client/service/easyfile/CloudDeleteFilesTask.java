/*
 * Deletes a list of cloud files when the thread runs: run builds a new CloudFM from the
 * TransferFM's mContext and mListener and passes it the list given at construction.
 */
package com.garsadex.vpn.client.service.easyfile;

import java.util.ArrayList;

/**
 * 云盘删除任务
 */
class CloudDeleteFilesTask extends Thread {

    final TransferFM transferManager;
    final ArrayList fileList;

    CloudDeleteFilesTask(TransferFM fm, ArrayList fList) {
        transferManager = fm;
        fileList = fList;
    }

    public void run() {
        CloudFM cloudFM = new CloudFM(transferManager.mContext, transferManager.mListener);
        cloudFM.deleteFile(fileList);
    }

}
