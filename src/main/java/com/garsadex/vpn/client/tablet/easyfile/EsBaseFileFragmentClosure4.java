/*
 * Thread that lists mSrcSearchPath through the fragment's file manager, with true as the second
 * argument.
 */
package com.garsadex.vpn.client.tablet.easyfile;

class EsBaseFileFragmentClosure4 extends Thread
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure4(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void run()
  {
    this.fragment.mFM.listDirectory(this.fragment.mSrcSearchPath, true);
  }
}
