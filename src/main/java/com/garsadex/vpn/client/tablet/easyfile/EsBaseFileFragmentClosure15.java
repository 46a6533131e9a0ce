/*
 * Confirms a dialog by calling the fragment's doOpeater with true, and only afterwards dismissing
 * the dialog.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;

class EsBaseFileFragmentClosure15
  implements DialogInterface.OnClickListener
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure15(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    this.fragment.doOpeater(true);
    dialog.dismiss();
  }
}
