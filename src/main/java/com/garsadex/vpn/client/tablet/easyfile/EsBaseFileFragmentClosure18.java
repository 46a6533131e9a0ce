/*
 * Saves the hint preference, then continues the pending command before closing. Command 3 goes
 * straight to the same-file check. Commands 4 and 5 first call EsUtil.isAvailable and show the
 * capacity dialog when it returns false. Any other command only saves and closes.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

class EsBaseFileFragmentClosure18
  implements DialogInterface.OnClickListener
{
  final EsBaseFileFragment fragment;
  final CheckBox checkNoMoreHints;
  final String key;

  EsBaseFileFragmentClosure18(EsBaseFileFragment fragment, CheckBox checkNoMoreHints, String key)
  {
    this.fragment = fragment;
    this.checkNoMoreHints = checkNoMoreHints;
    this.key = key;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    // 1 keeps showing the hint, 0 suppresses it
    int nValue = !this.checkNoMoreHints.isChecked() ? 1 : 0;
    EsUtil.putConfig(this.fragment.mContext, this.key, nValue);

    if (this.fragment.mCmd == 3)
      this.fragment.checkSameFile();
    else if ((this.fragment.mCmd == 4) || (this.fragment.mCmd == 5))
      if (!EsUtil.isAvailable(this.fragment.mContext))
        this.fragment.showCapacityDialog();
      else
        this.fragment.checkSameFile();
    dialog.dismiss();
  }
}
