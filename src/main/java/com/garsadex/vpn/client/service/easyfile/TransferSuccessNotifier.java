/*
 * Runnable that hands one operation type and its result object to the TransferFM listener's
 * success callback; if no listener is set, run does nothing.
 */
package com.garsadex.vpn.client.service.easyfile;

/**
 * 成功回调任务
 */
class TransferSuccessNotifier implements Runnable {
    final TransferFM transferManager;
    final int operationType;
    final Object result;

    TransferSuccessNotifier(TransferFM fm, int operationType, Object result) {
        transferManager = fm;
        this.operationType = operationType;
        this.result = result;
    }

    public void run() {
        if (transferManager.mListener != null) {
            transferManager.mListener.didSuccessWithOperationType(operationType, result);
        }
    }
}
