/*
 * Routes TransferFM messages to EsTransferFileFragment on the thread that created this handler in
 * onCreateView: what 2 syncs a started task, 1 updates progress, 3 reloads the list.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.utils.logger.Log;

class TransferHandler extends Handler {

    final EsTransferFileFragment fragment;

    TransferHandler(EsTransferFileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        // For what 1 and 2, msg.obj must be an ESFile or the cast throws.
        switch (msg.what) {
            case 2:
                fragment.handleStartTask((ESFile) msg.obj);
                break;
            case 1:
                fragment.handleUpdateProgress((ESFile) msg.obj);
                break;
            case 3:
                fragment.mAdapter.updateData();
                break;
            default:
                Log.warn("EsTransferFile", "TransferHandler invalid msg what:" + msg.what);
                break;
        }
    }
}
