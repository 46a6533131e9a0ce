/*
 * Runnable that reports one failed operation to the RecentFM's listener, passing on the operation
 * type and error code fixed at construction; with a null listener, run does nothing.
 */
package com.garsadex.vpn.client.service.easyfile;

/**
 * 失败回调任务
 */
class RecentFMFailureTask implements Runnable {

    final RecentFM fileManager;
    final int errorCode;
    final int operationType;

    RecentFMFailureTask(RecentFM fm, int operationType, int errorCode) {
        fileManager = fm;
        this.operationType = operationType;
        this.errorCode = errorCode;
    }

    public void run() {
        if (fileManager.mListener != null) {
            fileManager.mListener.didFailedWithOperationType(operationType, errorCode);
        }
    }
}
