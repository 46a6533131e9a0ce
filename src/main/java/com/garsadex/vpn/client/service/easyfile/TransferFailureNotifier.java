/*
 * Runnable that reports one failed operation to the TransferFM's listener with the operation type
 * and error code fixed at construction; with no listener set, run does nothing.
 */
package com.garsadex.vpn.client.service.easyfile;

/**
 * 失败回调任务
 */
class TransferFailureNotifier implements Runnable {

    final TransferFM transferManager;
    final int errorCode;
    final int operationType;

    TransferFailureNotifier(TransferFM fm, int operationType, int errorCode) {
        transferManager = fm;
        this.operationType = operationType;
        this.errorCode = errorCode;
    }

    public void run() {
        if (transferManager.mListener != null) {
            transferManager.mListener.didFailedWithOperationType(operationType, errorCode);
        }
    }
}
