/*
 * Cancel button of the remote progress dialog. For non-local fragments it asks the cloud manager
 * to cancel the copy, move or search matching mCmd 1, 2 or 6. It then always dismisses
 * mRemoteDialog.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.CloudFM;

class EsBaseFileFragmentClosure8
  implements View.OnClickListener
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure8(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void onClick(View v)
  {
    // only remote operations can be cancelled
    if (this.fragment.mCmd == 1) {
      if (!(this.fragment instanceof EsLocalFileFragment))
        ((CloudFM)this.fragment.mFM).cancelCopy();
    }
    else if (this.fragment.mCmd == 2) {
      if (!(this.fragment instanceof EsLocalFileFragment))
        ((CloudFM)this.fragment.mFM).cancelMove();
    }
    else if ((this.fragment.mCmd == 6) && 
      (!(this.fragment instanceof EsLocalFileFragment))) {
      ((CloudFM)this.fragment.mFM).cancelSearch();
    }
    this.fragment.mRemoteDialog.dismiss();
  }
}
