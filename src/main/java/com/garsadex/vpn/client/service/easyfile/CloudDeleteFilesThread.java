/*
 * Does the same work as CloudDeleteFilesTask: when the thread runs, a fresh CloudFM built from the
 * TransferFM's mContext and mListener deletes the stored file list.
 */
package com.garsadex.vpn.client.service.easyfile;

import java.util.ArrayList;

/**
 * 云盘删除文件线程
 */
class CloudDeleteFilesThread extends Thread {

    final TransferFM transferManager;
    final ArrayList fileList;

    CloudDeleteFilesThread(TransferFM fm, ArrayList fList) {
        transferManager = fm;
        fileList = fList;
    }

    public void run() {
        CloudFM cloudFM = new CloudFM(transferManager.mContext, transferManager.mListener);
        cloudFM.deleteFile(fileList);
    }
}
