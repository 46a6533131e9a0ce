/*
 * Confirms the new-folder dialog. Empty input keeps the dialog open; otherwise the keyboard hides,
 * the dialog closes and the cleaned name is created on a background thread. Status 4, or status 3
 * in a non-local fragment, creates the folder at the remote path through a newly initialised cloud
 * manager. Every other case uses the fragment's own file manager.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

class EsBaseFileFragmentClosure11
  implements DialogInterface.OnClickListener
{
  final EsBaseFileFragment fragment;
  final EditText text;

  EsBaseFileFragmentClosure11(EsBaseFileFragment fragment, EditText text)
  {
    this.fragment = fragment;
    this.text = text;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    if (this.text.getEditableText().toString().equals("")) {
      this.fragment.isDismiss(dialog, false);
    }
    else {
      this.fragment.hideSoftInput(this.text);
      this.fragment.isDismiss(dialog, true);
      final String value = EsUtil
        .removeBlankString(this.text.getEditableText().toString());
      // Input that removeBlankString reduces to an empty string is dropped, after the dialog has
      // already closed.
      if (value.equals(""))
        return;
      // A remote target with no remote path returns before any progress indicator appears.
      if (((this.fragment.mStatue == 4) || ((this.fragment.mStatue == 3) && (!(this.fragment instanceof EsLocalFileFragment)))) && this.fragment.mRemotePath.equals(""))
        return;
      this.fragment.showLoadProgress();
      if ((this.fragment.mStatue == 4) || ((this.fragment.mStatue == 3) && (!(this.fragment instanceof EsLocalFileFragment)))) {
        if (this.fragment.mRemotePath.equals(""))
          return;
        // create the folder through a separate cloud manager at the remote path
        new Thread()
        {
          public void run()
          {
            CloudFM cloud = new CloudFM(fragment.mParentActivity, fragment);
            cloud.init();
            cloud.setCurrentAbsolutePath(fragment.mRemotePath);
            cloud.newFolder(value);
          }
        }
          .start();

        return;
      }
      new Thread()
      {
        public void run()
        {
          fragment.mFM.newFolder(value);
        }
      }
        .start();
    }
  }
}
