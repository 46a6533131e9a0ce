/*
 * Forwards each transfer broadcast Intent from EsTransferBroadReciver to the fragment's
 * updateItem, which merges cached task state into the list.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.Intent;

import com.garsadex.vpn.client.tablet.easyfile.data.TransferUpdateListener;

class UpdateListener implements TransferUpdateListener {

    final EsTransferFileFragment fragment;

    UpdateListener(EsTransferFileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void update(Intent intent) {
        fragment.updateItem(intent);
    }
}
