/*
 * Dismisses the dialog when clicked and does nothing else; the stored fragment is not read in
 * onClick.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;

class EsBaseFileFragmentClosure16
  implements DialogInterface.OnClickListener
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure16(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
