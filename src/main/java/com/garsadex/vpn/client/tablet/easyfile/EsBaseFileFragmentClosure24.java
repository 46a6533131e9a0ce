/*
 * Refresh thread: during a root search it reruns the search through handleSearch. Otherwise it
 * lists the root directory "/" with false.
 */
package com.garsadex.vpn.client.tablet.easyfile;

class EsBaseFileFragmentClosure24 extends Thread
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure24(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void run()
  {
    if ((this.fragment.isSearchMode) && (this.fragment.isRootSearch)) {
      this.fragment.handleSearch();
    }
    else
      this.fragment.mFM.listDirectory("/", false);
  }
}
