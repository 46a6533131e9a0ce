/*
 * Thread that lists the root directory "/" through the fragment's file manager, passing false.
 */
package com.garsadex.vpn.client.tablet.easyfile;

class EsBaseFileFragmentClosure5 extends Thread
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure5(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void run()
  {
    this.fragment.mFM.listDirectory("/", false);
  }
}
