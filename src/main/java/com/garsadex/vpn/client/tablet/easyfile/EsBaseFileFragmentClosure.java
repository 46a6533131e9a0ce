/*
 * Handles Enter in the search box. On key-down it hides the keyboard, shows local or remote
 * progress, and flags a root search. It then either restores the saved list or starts a background
 * search through the file manager.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.view.KeyEvent;
import android.view.View;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

import java.util.ArrayList;

class EsBaseFileFragmentClosure
  implements View.OnKeyListener
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public boolean onKey(View v, int keyCode, KeyEvent event)
  {
    // 66 is the enter key, 0 is ACTION_DOWN
    if ((keyCode == 66) && (event.getAction() == 0)) {
      this.fragment.hideSoftInput(v);
      // Remote fragments also set command 6, which the cancel button listener uses to cancel a
      // search.
      if ((this.fragment instanceof EsLocalFileFragment))
        this.fragment.showLoadProgress();
      else {
        this.fragment.showRemoteProgress();
        this.fragment.mCmd = 6;
      }
      this.fragment.isSearchMode = true;
      this.fragment.isRootSearch = true;
      // A blank key ends the search at once and refills the list with a copy of mTemSelect.
      if (this.fragment.mSearchKey.getText().toString().trim().equals("")) {
        this.fragment.disLoadProgress();
        this.fragment.switchInterface(0);
        ArrayList data = new ArrayList();
        data.addAll(this.fragment.mTemSelect);
        this.fragment.updateData(data);
        return true;
      }
      // The key is lower-cased and searched on a new thread.
      final String key = EsUtil.removeBlankString(this.fragment.mSearchKey.getText().toString());
      new Thread()
      {
        public void run()
        {
          fragment.mFM.search(key.toLowerCase());
        }
      }
          .start();

      return true;
    }

    return false;
  }
}
