/*
 * On confirmation runs the fragment's same-file check for the pending operation, then dismisses
 * the dialog.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;

class EsBaseFileFragmentClosure19
  implements DialogInterface.OnClickListener
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure19(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    this.fragment.checkSameFile();
    dialog.dismiss();
  }
}
