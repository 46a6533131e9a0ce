/*
 * Handles the dialog's other button: it closes the dialog through isDismiss with true and hides
 * the soft keyboard of the text field, doing nothing else.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;
import android.widget.EditText;

class EsBaseFileFragmentClosure12
  implements DialogInterface.OnClickListener
{
  final EsBaseFileFragment fragment;
  final EditText text;

  EsBaseFileFragmentClosure12(EsBaseFileFragment fragment, EditText text)
  {
    this.fragment = fragment;
    this.text = text;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    this.fragment.isDismiss(dialog, true);
    this.fragment.hideSoftInput(this.text);
  }
}
