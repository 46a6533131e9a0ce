/*
 * Handles the clear button of EsTransferFileFragment by asking for delete confirmation, but only
 * when the list holds at least one item of task type 2.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.ESFile;

import java.util.ArrayList;

class ClearClickListener implements android.view.View.OnClickListener {

    final EsTransferFileFragment fragment;

    ClearClickListener(EsTransferFileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // 判断是否有删除项，有才是显示对话框
        ArrayList<ESFile> items = fragment.mAdapter.getListItems();
        // Stops at the first match, so one dialog opens however many such items exist; with no
        // match the tap does nothing.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getEsTransferTask().getTaskType() == 2) {
                fragment.showConfirmDelete();
                return;
            }
        }
    }
}
