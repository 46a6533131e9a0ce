/*
 * Thread that copies the selected entries from mSrcPath to mDstPath through the file manager,
 * passing isForce through unchanged.
 */
package com.garsadex.vpn.client.tablet.easyfile;

class EsBaseFileFragmentClosure21 extends Thread
{
  final EsBaseFileFragment fragment;
  final boolean isForce;

  EsBaseFileFragmentClosure21(EsBaseFileFragment fragment, boolean isForce)
  {
    this.fragment = fragment;
    this.isForce = isForce;
  }

  public void run()
  {
    this.fragment.mFM.copyWithSrc(this.fragment.mSrcPath, this.fragment.mAdapter.getSelectPath(), this.fragment.mDstPath, this.isForce);
  }
}
