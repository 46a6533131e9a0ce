/*
 * Shows the selected/total count and enables the action menu only when at least one item is
 * chosen. With a selection, download and upload are switched off if any selected entry is a
 * directory. Rename is switched off unless exactly one item is selected.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.tablet.easyfile.data.RefreshListener;

class EsBaseFileFragmentClosure10
  implements RefreshListener
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure10(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void refreshView(int nSelectAmount, int nTotalAmount)
  {
    if (nTotalAmount > 0) {
      this.fragment.mSelectTitle.setText(nSelectAmount + "/" + nTotalAmount);
      if (nSelectAmount > 0) {
        this.fragment.setMenuEnable(true);
        // directories can be neither downloaded nor uploaded
        for (int i = 0; i < this.fragment.mAdapter.getSelectPath().size(); i++) {
          if (((ESFile)this.fragment.mAdapter.getSelectPath().get(i)).isDirectory()) {
            this.fragment.mMenuDownLoad.setEnabled(false);
            this.fragment.mMenuUpLoad.setEnabled(false);
            break;
          }
        }
        if (nSelectAmount != 1)
          this.fragment.mMenuRename.setEnabled(false);
        this.fragment.mSelectClean.setImageResource(2131099707);
        return;
      }
    }
    else {
      this.fragment.mSelectTitle.setText("0/0");
    }

    // Reached when nothing is selected or the list is empty, for example 0/5 or 0/0, so every menu
    // item is disabled.
    this.fragment.setMenuEnable(false);
    this.fragment.mSelectClean.setImageResource(2131099767);
  }
}
