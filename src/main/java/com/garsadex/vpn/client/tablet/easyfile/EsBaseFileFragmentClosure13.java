/*
 * Confirms the rename dialog. Empty input keeps the dialog open; otherwise the dialog closes and
 * the keyboard hides. The first selected entry is then renamed to the cleaned text on a background
 * thread while the load progress shows.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

class EsBaseFileFragmentClosure13
  implements DialogInterface.OnClickListener
{
  final EsBaseFileFragment fragment;
  final EditText text;

  EsBaseFileFragmentClosure13(EsBaseFileFragment fragment, EditText text)
  {
    this.fragment = fragment;
    this.text = text;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    if (this.text.getEditableText().toString().equals(""))
      this.fragment.isDismiss(dialog, false);
    else {
      this.fragment.isDismiss(dialog, true);
      this.fragment.hideSoftInput(this.text);
      final String value = EsUtil
        .removeBlankString(this.text.getEditableText().toString());
      if (value.equals(""))
        return;
      this.fragment.showLoadProgress();
      new Thread()
      {
        public void run()
        {
          EsUtil.removeBlankString(text.getEditableText().toString());
          // Only element 0 of the selection is renamed; the selection listener enables rename only
          // when exactly one item is selected.
          fragment.mFM.rename(((ESFile)fragment.mAdapter.getSelectPath().get(0)).getName(), value);
        }
      }
        .start();
    }
  }
}
