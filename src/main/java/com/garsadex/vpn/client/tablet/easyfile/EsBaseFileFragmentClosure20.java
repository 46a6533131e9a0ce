/*
 * On confirmation switches the fragment to interface 2, shows the load progress and lists mSrcPath
 * with true on a background thread. It then closes the operation dialog and this dialog.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;

class EsBaseFileFragmentClosure20
  implements DialogInterface.OnClickListener
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure20(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    this.fragment.switchInterface(2);
    this.fragment.showLoadProgress();
    new Thread()
    {
      public void run()
      {
        fragment.mFM.listDirectory(fragment.mSrcPath, true);
      }
    }
      .start();

    this.fragment.closeOpeaterDialog();
    dialog.dismiss();
  }
}
