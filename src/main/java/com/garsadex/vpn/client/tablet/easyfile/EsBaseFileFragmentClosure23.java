/*
 * Dismisses the dialog when its button is clicked and does nothing else; the stored fragment is
 * not read here.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;

class EsBaseFileFragmentClosure23
  implements DialogInterface.OnClickListener
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure23(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
