/*
 * On confirmation shows the load progress, then passes the whole current selection to the file
 * manager's deleteFile on a new thread, away from the UI thread.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;

class EsBaseFileFragmentClosure6
  implements DialogInterface.OnClickListener
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure6(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    this.fragment.showLoadProgress();
    new Thread()
    {
      public void run()
      {
        fragment.mFM.deleteFile(fragment.mAdapter.getSelectPath());
      }
    }
      .start();
  }
}
