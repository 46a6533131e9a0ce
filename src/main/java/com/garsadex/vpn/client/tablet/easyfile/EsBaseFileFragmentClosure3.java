/*
 * Redraws the visible list when a transfer of type 2 reports a file lying under the current
 * directory. It takes the parent directory of file_path and refreshes only if that parent starts
 * with the file manager's current directory.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;

import com.garsadex.vpn.client.tablet.easyfile.data.TransferUpdateListener;

class EsBaseFileFragmentClosure3
  implements TransferUpdateListener
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure3(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void update(Intent data)
  {
    String remotePath = data.getStringExtra("file_path");
    int transfType = data.getIntExtra("transfer_type", -1);
    if ((remotePath == null) || (transfType != 2)) return;

    // refresh the list only when the transferred file lies under the current directory
    int finderBack = remotePath.lastIndexOf("/");
    if (finderBack < 0) return;
    // A file at the root, such as "/a.txt", has its slash at index 0, so the parent stays "/"
    // rather than an empty string. By the same rule, "/docs/a.txt" gives "/docs".
    String parentDir = remotePath.substring(0, finderBack == 0 ? 1 : finderBack);
    if (this.fragment.mFM == null) return;
    String currentDir = this.fragment.mFM.getCurrentAbsoluteDir();
    if (!parentDir.startsWith(currentDir)) return;

    if ((this.fragment.mListView == null) || 
      (this.fragment.mListView.getAdapter() == null)) return;
    ((BaseAdapter)((HeaderViewListAdapter)this.fragment.mListView
      .getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
  }
}
