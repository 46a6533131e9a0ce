/*
 * Positive-button handler of the clear dialog: removes every task-type-2 item from SettingCache
 * and from the adapter, then sends the com.garsadex.efs.change.transfer broadcast if the list ends
 * up empty.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;
import android.content.Intent;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.setting.SettingCache;

import java.util.ArrayList;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final EsTransferFileFragment fragment;

    ConfirmDeleteListener(EsTransferFileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ArrayList<ESFile> temp = new ArrayList<ESFile>();
        int i = 0;
        ArrayList<ESFile> items = fragment.mAdapter.getListItems();
        // 移除缓存项
        for (i = 0; i < items.size(); i++) {
            ESFile item = items.get(i);
            if (item.getEsTransferTask().getTaskType() == 2) { // 已完成类型
                SettingCache.getInstance().removeTransferInfo(EsUtil.changeDstToSrc(item), null);
                temp.add(item);
            }
        }

        // 移除组件项
        for (i = 0; i < temp.size(); i++) {
            ESFile file = temp.get(i);
            fragment.mAdapter.removeItem(file);
        }

        // Checked after removal, so the broadcast is sent only when nothing at all is left,
        // unfinished tasks included.
        if (fragment.mAdapter.getListItems().size() <= 0) {
            Intent intent = new Intent("com.garsadex.efs.change.transfer");
            fragment.mParentActivity.sendBroadcast(intent);
        }
    }
}
